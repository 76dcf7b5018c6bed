package com.quaronia.eng

/** Gets the reason that a download failed or timed out. */
typealias ErrorCallback = (String) -> Unit

/** Gets the bytes fetched so far and the total. */
typealias ProgressCallback = (Long, Long) -> Unit

/** Gets whether the file still needs renaming from its temporary path, and that path. */
typealias SuccessCallback = (Boolean, String) -> Unit
