/*
 * Holds the catalogue in memory and calls every registered listener whenever the whole list is
 * replaced; lookups by id always read the list set last.
 */
package catalogue

import com.obvotec.mileren.mileren.Data.Catalogue.CatalogueItem
import com.obvotec.mileren.mileren.MilerenApplication

class CatalogueService(@Suppress("UNUSED_PARAMETER") app: MilerenApplication) {

    interface Listener {
        fun onCatalogueUpdated()
    }

    /**
     * Kept in registration order with no duplicate check, so a listener added twice is called
     * twice per update, and remove drops only the first match.
     */
    private val listeners = mutableListOf<Listener>()
    private var items: List<CatalogueItem> = emptyList()

    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    /**
     * A linear scan returning the first match; null when no list was ever set, the list is empty,
     * or no item has this id.
     */
    fun findItem(id: String): CatalogueItem? = items.find { it.id == id }

    /**
     * Replaces the catalogue and tells every listener.
     */
    fun setItems(items: List<CatalogueItem>) {
        this.items = items
        // Listeners run one after another on the calling thread, each after the new list is in
        // place, so a listener calling findItem sees it.
        listeners.forEach { it.onCatalogueUpdated() }
    }
}
