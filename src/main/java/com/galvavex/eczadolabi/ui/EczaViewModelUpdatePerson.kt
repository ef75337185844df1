package com.galvavex.eczadolabi.ui

import com.galvavex.eczadolabi.data.Person
import com.galvavex.eczadolabi.data.newCid

// cid bossa yenisini uret, kaydet ve buluta gonder
suspend fun updatePersonAndPush(person: Person, m: EczaViewModel) {
    // Store and push the same cid so both copies match.
    val withCid = if (person.cid.isBlank()) person.copy(cid = newCid()) else person
    m.dao.updatePerson(withCid)
    m.cloud.pushPerson(withCid)
}
