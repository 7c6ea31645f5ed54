package mods.sw.ord.liveData

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

/** One shared value that screens observe; upd is called on the main thread and reaches observers at once. */
open class Controller<T> {
  private val data = MutableLiveData<T>()

  fun data(): LiveData<T> = data

  fun upd(value: T) {
    // Assigning value directly works only on the main thread; LiveData throws
    // IllegalStateException from any other thread.
    data.value = value
  }
}

/** The selected tab of Aura. */
class TabController : Controller<Int>() {
  companion object {
    /**
     * One instance per process, so every screen observes the same value.
     */
    private val instance = TabController()
    fun instance() = instance
  }
}

/** The label of ModFragment's download button. */
class ModFragmentController : Controller<String>() {
  companion object {
    private val instance = ModFragmentController()
    fun instance() = instance
  }
}
