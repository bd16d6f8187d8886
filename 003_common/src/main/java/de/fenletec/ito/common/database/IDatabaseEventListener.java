package de.fenletec.ito.common.database;

/***
 * DatabaseClient Listener
 */
public interface IDatabaseEventListener {
   /**
    * Ein SQLEntry ist vom Queueserver zurueckgekommen
    */
   public void processSQLEntry(String userProgram, String IP, SQLEntry entry);
}
