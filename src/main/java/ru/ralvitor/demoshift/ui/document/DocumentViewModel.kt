/*
 * Holds the chosen document's URI in LiveData that survives view recreation.
 */
package ru.ralvitor.demoshift.ui.document

import android.net.Uri
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class DocumentViewModel : ViewModel() {
    val documentUri = MutableLiveData<Uri>()
}
