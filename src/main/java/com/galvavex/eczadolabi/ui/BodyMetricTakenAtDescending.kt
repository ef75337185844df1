package com.galvavex.eczadolabi.ui

import com.galvavex.eczadolabi.data.BodyMetric

// En yeni olcum once
internal class BodyMetricTakenAtDescending : Comparator<BodyMetric> { override fun compare(a: BodyMetric, b: BodyMetric): Int = compareValues(b.takenAt, a.takenAt) }
