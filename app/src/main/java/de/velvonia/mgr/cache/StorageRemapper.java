/*
 * Reads and rewrites the storage settings of a server class. remapStorage points every non-blank
 * storage location of a class at another namespace, saving each storage and then the class.
 * loadStorageInfo queries the compiled storage of a table's class, records its type, name, extent
 * size and locations on the DBTable, and uses getGlobalSizes to fetch the sizes for each global.
 * resolveClassName looks up a table's class name on the server when the table does not yet have
 * one.
 */
package de.velvonia.mgr.cache;

import com.intersys.cache.Dataholder;
import com.intersys.classes.Dictionary.ClassDefinition;
import com.intersys.classes.Dictionary.StorageDefinition;
import com.intersys.objects.CacheQuery;
import com.intersys.objects.Database;
import com.intersys.objects.Id;

import de.velvonia.metaengine.schema.DBTable;
import de.velvonia.mgr.IDbManagerMessageListener;

import java.sql.ResultSet;
import java.sql.Statement;

import lombok.SneakyThrows;

final class StorageRemapper {
  @SuppressWarnings("unused")
  private IDbManagerMessageListener listener=null;
  
  StorageRemapper(final IDbManagerMessageListener _l) {
    this.listener = _l;
  }
  
  static void remapStorage(final String namespace, final String classname, final Database _database) {
    final Id tableId = new Id(classname);
    final ClassDefinition discpl = (ClassDefinition)ClassDefinition._open(_database, tableId);
    
    final int storCount = discpl.getStorages()._count();
    StorageDefinition storage;
    // s is kept after the loop so the class description can name the last storage's data location.
    // That value is remapped if it was non-blank, left as read otherwise, and null when the class
    // has no storages.
    String s = null;
    String loc;
    for(int stcnt = 1; stcnt <= storCount; stcnt++) {
      storage = (StorageDefinition)discpl.getStorages().get(stcnt);
      
      // build new storage references...that starts with ^ currently
      // new ref: ^|"NAMESPACE"|ORIG_GREF_WITHOUT_START_^
      s = storage.getDataLocation();
      // Storages are indexed from 1 up to and including the count. With namespace "USER", a
      // location of ^Foo.BarD becomes ^|"USER"|Foo.BarD, because substring(1) drops the leading ^.
      if(StorageRemapper.isNotBlank(s)) {
        // set new reference
        s = "^|\""+namespace+"\"|" + s.substring(1);
        storage.setDataLocation(s);
      }
      
      loc = storage.getIndexLocation();
      if(StorageRemapper.isNotBlank(loc)) {
        // set new reference
        loc = "^|\""+namespace+"\"|" + loc.substring(1);
        storage.setIndexLocation(loc);
      }
      
      loc = storage.getIdLocation();
      if(StorageRemapper.isNotBlank(loc)) {
        // set new reference
        loc = "^|\""+namespace+"\"|" + loc.substring(1);
        storage.setIdLocation(loc);
      }
      
      loc = storage.getStreamLocation();
      if(StorageRemapper.isNotBlank(loc)) {
        // set new reference
        loc = "^|\""+namespace+"\"|" + loc.substring(1);
        storage.setStreamLocation(loc);
      }
      
      // Each storage is saved inside the loop; the class itself is saved last, after its
      // description has changed.
      storage.save();
    }
    
    // set class description to inform about the class storage remapping
    discpl.setDescription("!! MAPPED TABLE !! Data location in "+s);
    
    discpl.save();
  }
  
  /**
   * SneakyThrows lets SQL exceptions escape unchecked. Only the first matching row is used, and
   * when no row matches no storage fields are set.
   */
  @SneakyThrows
  static void loadStorageInfo(final String namespace, final DBTable table, final Database database) {
      final StringBuilder q = new StringBuilder();
      q.append("SELECT ");
      q.append("Description,");
      q.append("ExtentSize,");
      q.append("Name,");
      q.append("SqlIdExpression,");
      q.append("SqlRowIdName,");
      q.append("State,");
      q.append("StreamLocation,");
      q.append("IdLocation,");
      q.append("IndexLocation,");
      q.append("DataLocation,");
      q.append("VersionLocation,");
      q.append("TYPE");
      q.append(" FROM %Dictionary.CompiledStorage");
      q.append(" WHERE parent = ");
      
      // quotes in the class name are doubled to keep the literal intact
      final String classLiteral = String.valueOf(table.getClassname()).replace("'", "''");
      // A class name O'Brien.Data is sent as parent = 'O''Brien.Data', and a null class name
      // becomes the text null. Try-with-resources closes both the statement and the result set.
      try(final Statement stm = database.createStatement();
          final ResultSet r = stm.executeQuery(q.toString()+"'"+classLiteral+"'");) {
        // Both sizes are preset before the row is read.
        table.setDataSizeAllocated(-42L);
        table.setIdxSize(-42L);

        if(r.next()) {
          String s;

          table.setStorageType(r.getString("TYPE"));
          table.setStorageName(r.getString("name"));

          s = r.getString("ExtentSize");
          if(s!=null) table.setExtentsize(Long.valueOf(s));

          // DataLocation                 
          s = r.getString("DataLocation");
          double[] globalSize;
          // For each non-null location, the name is recorded first, and sizes are added only when
          // getGlobalSizes returns two values; an empty result leaves them untouched.
          if(s!=null) {
            table.addDataLocation(s);
            globalSize = getGlobalSizes(namespace, database, s);
            if(globalSize.length>0) {
              table.addDataLocationSizes(globalSize[0], globalSize[1]);
            }
          }
          
          // IndexLocation
          s = r.getString("IndexLocation");
          if(s!=null) {
            table.addIndexLocation(s);
            globalSize = getGlobalSizes(namespace, database, s);
            if(globalSize.length>0) {
              table.addIndexLocationSizes(globalSize[0], globalSize[1]);
            }
          }
          
          // IdLocation
          s = r.getString("IdLocation");
          if(s!=null) {
            table.addIdLocation(s);
            globalSize = getGlobalSizes(namespace, database, s);
            if(globalSize.length>0) {
              table.addIdLocationSizes(globalSize[0], globalSize[1]);
            }
          }
          
          // StreamLocation
          s = r.getString("StreamLocation");
          if(s!=null) {
            table.addStreamLocation(s);
            globalSize = getGlobalSizes(namespace, database, s);
            if(globalSize.length>0) {
              table.addStreamLocationSizes(globalSize[0], globalSize[1]);
            }
          }
        }       
      }
  }
  
  @SneakyThrows
  private static double[] getGlobalSizes(final String namespace, final Database dbc, String globalName) {
    if(globalName == null || globalName.length() == 0) {
      return new double[0];
    }
    
    if(globalName.charAt(0) == '^') {
      globalName = globalName.substring(1);
    }
    
    CacheQuery query = new CacheQuery(dbc, "%SYS.GlobalQuery", "NameSpaceList");
    try(ResultSet resultsNameSpace = query.execute(new Object[] {namespace, globalName})) {
    
      // Only the first row is used, and its namespace and global name, not the caller's, are
      // passed on.
      if(resultsNameSpace.next()) {
        String ns = resultsNameSpace.getString(1);
        String global = resultsNameSpace.getString(2);
      
        Dataholder args[] = new Dataholder[4];
        args[0] = new Dataholder(global);
        args[1] = new Dataholder(ns);
        args[2] = Dataholder.create(0);
        args[3] = Dataholder.create(1);
      
        int typesRC[] = new int[] {3, 4};
        Dataholder[] res = dbc.runClassMethod("%Library.GlobalEdit", "GetGlobalSize", typesRC, args,0);
      
        // The second and third result holders are parsed as text; a value that is not numeric
        // makes parseDouble throw.
        String data = res[1].getString();
        String index = res[2].getString();
      
        return new double[] { Double.parseDouble(data), Double.parseDouble(index) };
      } else {
        return new double[0];
      }
    }
  }
  
  /**
   * Null, empty and whitespace-only strings count as blank.
   */
  private static boolean isNotBlank(String s) {
    if((s == null) || (s.trim().length() <= 0)) return false;
    return true;
  }
  
  /**
   * Returns the class name stored on the table if it is set. Otherwise it calls FindClassName with
   * schema.name, for example Sample.Person, stores the answer on the table and returns it, so
   * later calls make no server call.
   */
  static String resolveClassName(final DBTable table, final Database sliceConnection) {
    if(table.getClassname()!=null) return table.getClassname();
    final int[] types = new int[0];
    final Dataholder[] params = new Dataholder[1];
    params[0] = new Dataholder(table.getSchema()+"."+table.getName());
    
    final Dataholder[] res = sliceConnection.runClassMethod("%SQL.Manager.API","FindClassName",types,params,0);
    table.setClassname(res[0].toString());
    return table.getClassname();
  }
}
