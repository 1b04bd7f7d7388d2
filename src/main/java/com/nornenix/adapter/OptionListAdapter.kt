package com.nornenix.adapter

import android.content.Context
import android.widget.ArrayAdapter

/** Spinner options shown in the text view textViewResourceId of layout resource. */
class OptionListAdapter(context: Context, resource: Int, textViewResourceId: Int, options: List<String>) :
    ArrayAdapter<String>(context, resource, textViewResourceId, options)
