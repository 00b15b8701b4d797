/*
 * Opens and deletes files in the folder of the external storage device "/ext0", fetching the
 * folder anew with the stored access token on each call.
 */
package game;

import com.nttdocomo.device.StorageDevice;
import com.nttdocomo.fs.DoJaAccessToken;
import com.nttdocomo.fs.DoJaStorageService;
import com.nttdocomo.fs.File;
import com.nttdocomo.fs.Folder;

public final class FileStorage
{
  private StorageDevice   device;
  private DoJaAccessToken accessToken;

  private Folder          folder;

  public FileStorage()
  {
    device      = StorageDevice.getInstance("/ext0");
    accessToken = DoJaStorageService.getAccessToken(4, 8);
  }

  public final File openFile(String name)
  {
    try {
      folder = device.getFolder(accessToken);
      return folder.getFile(name);
    }
    catch (Exception e) {
      new StringBuffer().append(name).append("読み込み失敗").append(e).toString();
      // Any exception while getting the folder or file yields null, so callers must check the
      // result.
      return null;
    }
  }

  public final void deleteFile(String name)
  {
    try {
      folder = device.getFolder(accessToken);
      // Any exception here is ignored, so a failed delete is silent.
      folder.getFile(name).delete();
    }
    catch (Exception e) {
    }
  }
}
