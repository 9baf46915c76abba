/*
 * Seeds the shared mail database with three folders and one smart folder, then checks how
 * FolderHelper and the component's folderHelperWrapper map between accounts, type codes and Folder
 * values. setUp runs before each test, so both tests read the same rows. A lookup that finds no
 * matching row returns the InvalidFolder singleton, and a type lookup on an unknown or null folder
 * returns -100.
 */
package com.meltarix.portal.helper

import com.meltarix.portal.android.database.utils.Generator
import com.meltarix.portal.injection.ComponentProvider
import com.meltarix.portal.model.Folder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Account 1 has an inbox (id 10), a sent folder (id 11) and a general smart folder (id 20);
 * account 2 has only a sent folder (id 12).
 */
@RunWith(RobolectricTestRunner::class)
class FolderHelperTest {

    private val component = ComponentProvider.getApplicationComponent()

    @Before
    fun setUp() {
        val folderDao = component.mailDatabase.folderDao()
        // The type 0 row exists only for account 1, so getDefaultFolder(1) resolves to it. Account
        // 2 has no such row, so its default is InvalidFolder.
        folderDao.insert(Generator.folderEntity(id = 10, accountId = 1, type = 0))
        folderDao.insert(Generator.folderEntity(id = 11, accountId = 1, type = 2))
        folderDao.insert(Generator.folderEntity(id = 12, accountId = 2, type = 2))
        component.mailDatabase.virtualFolderDao().insert(Generator.virtualFolderEntity(id = 20, accountId = 1, type = "general"))
    }

    @Test
    fun defaultFolderAndFolderForType() {
        assertEquals(Folder.ImapFolder(10), component.folderHelperWrapper.getDefaultFolder(1))
        assertSame(Folder.InvalidFolder, component.folderHelperWrapper.getDefaultFolder(2))
        assertEquals(Folder.ImapFolder(11), FolderHelper.getFolderForType(2, 1))
        assertEquals(Folder.ImapFolder(12), FolderHelper.getFolderForType(2, 2))
        // Type 12 resolves to account 1's general smart folder, id 20, as a VirtualFolder. Account
        // 2 has no smart folder, so it gets InvalidFolder.
        val general = FolderHelper.getFolderForType(12, 1)
        assertTrue(general is Folder.VirtualFolder)
        assertEquals(20L, general.folderId)
        assertSame(Folder.InvalidFolder, FolderHelper.getFolderForType(12, 2))
        // Account 1 has no folder of type 5 at all.
        assertSame(Folder.InvalidFolder, FolderHelper.getFolderForType(5, 1))
    }

    @Test
    fun folderTypeOfAFolder() {
        assertEquals(0, FolderHelper.getFolderType(Folder.ImapFolder(10)))
        assertEquals(2, component.folderHelperWrapper.getFolderServiceType(Folder.ImapFolder(11)))
        assertEquals(12, FolderHelper.getFolderType(Folder.VirtualFolder(20)))
        // ImapFolder(-200) has no database row, yet it maps to -1. Id 99 also has no row, and it
        // falls through to -100, the same as InvalidFolder and null.
        assertEquals(-1, FolderHelper.getFolderType(Folder.ImapFolder(-200)))
        assertEquals(-100, FolderHelper.getFolderType(Folder.InvalidFolder))
        assertEquals(-100, FolderHelper.getFolderType(Folder.ImapFolder(99)))
        assertEquals(-100, FolderHelper.getFolderType(null))
    }
}
