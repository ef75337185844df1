package com.galvavex.eczadolabi.ui

import com.galvavex.eczadolabi.data.Person
import com.galvavex.eczadolabi.data.newCid

// cid bossa yenisini uret, kaydet ve buluta gonder
suspend fun updatePersonAndPush(person: Person, vm: EczaViewModel) {
    // Store and push the same cid so both copies match.
    val withCid = if (person.cid.isBlank()) person.copy(cid = newCid()) else person
    vm.dao.updatePerson(withCid)
    vm.cloud.pushPerson(withCid)
}
