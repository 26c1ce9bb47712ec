/*
 * Finds writable storage directories and returns them keyed by a generated name. Candidates come
 * from the vold block-device lines of /proc/mounts. When /system/etc/vold.fstab was read, only
 * paths it also lists are kept. The app's external files directories are added to that list. Each
 * candidate is then fingerprinted by its contents, so paths showing the same directory are kept
 * once. A read error in either system file is logged and skips the rest of that file. The result
 * falls back to the primary external storage directory, so it is never empty.
 */
package com.norrelia.mytrails.util;

import android.content.Context;
import android.os.Environment;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

public class StorageLocations {
  static Map<String, File> getStorageLocations(final Context context) {
    final Map<String, File> storage = new HashMap<String, File>(10);

    // Both lists are seeded with /mnt/sdcard so that the vold filter below keeps it.
    final List<String> mounts = new ArrayList<String>(10);
    final List<String> vold = new ArrayList<String>(10);

    mounts.add("/mnt/sdcard");
    vold.add("/mnt/sdcard");

    try {
      final File mountFile = new File("/proc/mounts");
      if (mountFile.exists()) {
        final Scanner scanner = new Scanner(mountFile);
        try {
        while (scanner.hasNext())
        {
          final String line = scanner.nextLine();
          Logger.debug("MyTrails", "ExternalStorage: getAllStorageLocations /proc/mounts " + line);
          // The second space-separated field of a /proc/mounts line is the mount point.
          if (line.startsWith("/dev/block/vold/"))
          {
            final String[] lineElements = line.split(" ");
            final String element = lineElements[1];

            // don't add the default mount path, it's already in the list.
            if (!element.equals("/mnt/sdcard"))
                mounts.add(element);
          }
        }
        } finally {
          scanner.close();
        }
      } else {
        Logger.debug("MyTrails", "ExternalStorage: getAllStorageLocations no /proc/mounts");
      }
    } catch (Exception e) {
      Logger.errorWithThrowable("MyTrails", "ExternalStorage: getAllStorageLocations", e);
    }

    boolean foundVold = false;

    try {
      final File voldFile = new File("/system/etc/vold.fstab");
      if (voldFile.exists()) {
        final Scanner scanner = new Scanner(voldFile);
        try {
        while (scanner.hasNext())
        {
          final String line = scanner.nextLine();
          Logger.debug("MyTrails", "ExternalStorage: getAllStorageLocations vold.fstab " + line);
          if (line.startsWith("dev_mount"))
          {
            final String[] lineElements = line.split(" ");
            // The third field of a dev_mount line is the mount path, and any ":" suffix is
            // dropped, e.g. "/mnt/x:y" becomes "/mnt/x".
            String element = lineElements[2];

            if (element.contains(":"))
              element = element.substring(0, element.indexOf(":"));

            if (!element.equals("/mnt/sdcard"))
              vold.add(element);
          }
        }
        } finally {
          scanner.close();
        }
        // This is reached only if the whole file was read without an exception. Otherwise no vold
        // filtering is done.
        foundVold = true;
      } else {
        Logger.debug("MyTrails", "ExternalStorage: getAllStorageLocations no /system/etc/vold.fstab");
      }
    } catch (Exception e) {
      Logger.errorWithThrowable("MyTrails", "ExternalStorage: getAllStorageLocations", e);
    }

    if (foundVold) {
      // remove all the mounts that are not listed in vold.fstab
      for (int i = 0; i < mounts.size(); i++)
      {
        // After removing, i-- makes the loop recheck the entry that moved into index i.
        if (!vold.contains(mounts.get(i))) {
          mounts.remove(i);
          i--;
        }
      }
      vold.clear();
    }

    // Entries can be null, for example for an unmounted volume. Walking from the last entry adds
    // secondary volumes before the primary, which decides which directory is named "sdCard" below.
    final File[] externalStorage = ContextCompat.getExternalFilesDirs(context, null);
    for (int i = externalStorage.length - 1; i >= 0; i--) {
      File f = externalStorage[i];
      Logger.debug("MyTrails", "ExternalStorage: getAllStorageLocations ContextCompat " + f);
      if (f != null && !mounts.contains(f.getAbsolutePath()))
        mounts.add(f.getAbsolutePath());
    }

    Logger.debug("MyTrails", "ExternalStorage: getAllStorageLocations mMounts " + mounts);

    final List<String> hashes = new ArrayList<String>(10);
    final long sdCardSize = new File("/mnt/sdcard").getTotalSpace();

    for (String mount : mounts) {
      final File directory = new File(mount);
      // The result of mkdirs is not checked. The next test decides whether the directory is used.
      if (!directory.exists())
        directory.mkdirs();

      if (directory.exists() && directory.isDirectory() && directory.canWrite()) {
        final File[] files = directory.listFiles();
        // The fingerprint lists nameHash:length for each entry, so a single file "a" of 10 bytes
        // gives "[97:10, ]". An empty or unlistable directory uses its lastModified time instead.
        final StringBuilder hash = new StringBuilder("[");

        if ((files == null) || (files.length == 0)) {
          hash.append("");
          hash.append(directory.lastModified());
        } else {
          for (File file : files) {
            hash.append(file.getName().hashCode());
            hash.append(":");
            hash.append(file.length());
            hash.append(", ");
          }
        }
        hash.append("]");

        Logger.debug("MyTrails", "ExternalStorage: getAllStorageLocations " + directory + " hash " + hash);

        if (!hashes.contains(hash.toString())) {
          final String name;

          // The first kept directory is "sdCard". A later one with a different total space is
          // "externalSdCard", and a second such one replaces the first in the map. Others become
          // "sdCard_" plus the current map size, e.g. the third one kept becomes "sdCard_2".
          if (storage.size() == 0)
            name = "sdCard";
          else if (directory.getTotalSpace() != sdCardSize)
            name = "externalSdCard";
          else
            name = "sdCard_" + storage.size();

          hashes.add(hash.toString());
          storage.put(name, directory);
        }
      }
    }

    mounts.clear();

    // This runs when no candidate was an existing writable directory.
    if (storage.isEmpty())  {
      storage.put("sdCard", Environment.getExternalStorageDirectory());
    }

    for (Map.Entry<String, File> entry : storage.entrySet()) {
      final File file = entry.getValue();
      Logger.debug("MyTrails", "ExternalStorage: getAllStorageLocations "
            + entry.getKey() + ": " + file + " - read " + file.canRead() + " - write " + file.canWrite());
    }

    return storage;
  }
}
