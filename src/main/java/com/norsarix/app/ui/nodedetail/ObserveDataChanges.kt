package com.norsarix.app.ui.nodedetail

import com.norsarix.app.data.repository.DataChangeNotifier

/** Re-fetches the open node on every app-wide data change. */
private suspend fun observeDataChanges(
    dataChangeNotifier: DataChangeNotifier,
    viewModel: NodeDetailViewModel,
) = dataChangeNotifier.changes.collect(ChangeCollector(viewModel))
