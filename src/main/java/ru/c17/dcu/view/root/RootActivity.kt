package ru.c17.dcu.view.root

import ru.c17.dcu.usbnew.CellsActivity

abstract class RootActivity : CellsActivity() {
    companion object {
        fun toLogScreen(msg: String) {}
    }
}
