/*
 * A Windows FileSystemView that names new folders from the look and feel's new-folder string and
 * builds its roots from the wrapped view plus every file system root. All other behaviour comes
 * from FileSystemView itself; the wrapped view is used only in getRoots.
 */
package nl.ixvodex.util.swing;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;

import javax.swing.UIManager;
import javax.swing.filechooser.FileSystemView;

import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.ArrayBuilder;
import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.CollectionUtils;
import nl.ixvodex.util.FileUtils;

public final class FastWindowsFileSystemView extends FileSystemView {

  private final FileSystemView originalFileSystemView;
  private final String newFolderString = UIManager.getString("FileChooser.other.newFolder");

  FastWindowsFileSystemView(FileSystemView originalFileSystemView) {
    this.originalFileSystemView = originalFileSystemView;
  }

  @Override
  public File createNewFolder(File containingDir) throws IOException {
    Arguments.require.notNull(containingDir);
    File newFolder;
    newFolder = new File(containingDir, newFolderString);
    // The first try uses the plain name, then a suffix starting at 2 is appended until the name is
    // free: name, name2, name3 and so on.
    int i = 2;
    while (newFolder.exists()) {
      newFolder = new File(containingDir, newFolderString + i);
      i++;
    }
    FileUtils.ensureDirExists(newFolder);
    return newFolder;
  }

  @Override
  public File[] getRoots() {
    ArrayBuilder<File> builder = Clasz.files.newArrayBuilder();
    // Starts with the parent of the C: drive as the wrapped view reports it, then the wrapped
    // view's roots, then the drive roots from java.nio.
    builder.add(originalFileSystemView.getParentDirectory(new File("c:\\")));
    builder.addAll(originalFileSystemView.getRoots());
    CollectionUtils.forEach(FileSystems.getDefault().getRootDirectories(), path -> builder.add(path.toFile()));
    return builder.build();
  }

}
