package Norvivik;

import java.io.File;
import java.io.FilenameFilter;

// Accepts the "source*log" and "jdbc*log" files of the log folder.
class LogFileFilter implements FilenameFilter {

   /**
    * Both prefixes need the "log" suffix, so "sourceA.txt" or "jdbc.log.1" are rejected; a null
    * name would throw.
    */
   public boolean accept(File dir, String name) {
      // Matching is case-sensitive, so "Source.log" or "JDBC.log" are rejected.
      return name.endsWith("log") && (name.startsWith("source") || name.startsWith("jdbc"));
   }
}
