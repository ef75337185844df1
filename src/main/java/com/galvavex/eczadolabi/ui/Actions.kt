package com.galvavex.eczadolabi.ui

import android.net.Uri
import com.galvavex.eczadolabi.data.BodyMetric
import com.galvavex.eczadolabi.data.Medicine
import com.galvavex.eczadolabi.data.Person
import com.galvavex.eczadolabi.data.Regimen

/** Bundles the side-effect callbacks used by the UI. */
class Actions(
    val selectPerson: (Long) -> Unit,
    val take: (Medicine) -> Unit,
    val adjust: (Medicine, Double) -> Unit,
    val add: (Medicine) -> Unit,
    val delete: (Medicine) -> Unit,
    val saveRegimen: (Regimen) -> Unit,
    val createHousehold: () -> Unit,
    val joinHousehold: (String) -> Unit,
    val leaveHousehold: () -> Unit,
    val addPerson: (String, String, Long) -> Unit,
    val updatePerson: (Person) -> Unit,
    val deletePerson: (Person) -> Unit,
    val addMetric: (Long, Double, Double, Long) -> Unit,
    val deleteMetric: (BodyMetric) -> Unit,
    val exportBackup: (Uri) -> Unit,
    val importBackup: (Uri) -> Unit,
)
