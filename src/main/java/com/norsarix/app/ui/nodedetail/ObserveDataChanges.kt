package com.norsarix.app.ui.nodedetail

import com.norsarix.app.data.repository.DataChangeNotifier

/** Re-fetches the open node on every app-wide data change. */
internal suspend fun observeDataChanges(
    dataChangeNotifier: DataChangeNotifier,
    viewModel: NodeDetailViewModel,
): Nothing = dataChangeNotifier.changes.collect(ChangeCollector(viewModel))
