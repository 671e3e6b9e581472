/*
 * Contract for starting a platform updater from a folder of downloaded files.
 */
package swup.ma.client.updateapplicationhandler.launch;

import java.io.File;

interface IUpdateExecutableLauncher {
    void launchUpdater(File pNewFilesFolder, boolean pQuiet);
}
