/*
 * Maps a JDBC type code to a small family number, then to a readable family name. familyOf()
 * numbers the integer, decimal, character, date/time, binary and boolean groups 1 to 6. typeName()
 * calls familyOf() and turns that number into a word.
 */
package de.velvonia.metaengine.rules;

/**
 * Groups JDBC type codes into families of comparable types. Codes outside
 * every family are mapped to a value of their own.
 */
final class TypeFamily {

   static int familyOf(final int sqlType) {
      switch (sqlType) {
         case java.sql.Types.TINYINT:
         case java.sql.Types.SMALLINT:
         case java.sql.Types.INTEGER:
         case java.sql.Types.BIGINT:
            return 1;

         case java.sql.Types.DECIMAL:
         case java.sql.Types.NUMERIC:
         case java.sql.Types.FLOAT:
         case java.sql.Types.REAL:
         case java.sql.Types.DOUBLE:
            return 2;

         case java.sql.Types.CHAR:
         case java.sql.Types.VARCHAR:
         case java.sql.Types.LONGVARCHAR:
         case java.sql.Types.NCHAR:
         case java.sql.Types.NVARCHAR:
         case java.sql.Types.LONGNVARCHAR:
         // CLOB and NCLOB fall into the character family here, so they share family 3 with VARCHAR
         // and CHAR.
         case java.sql.Types.CLOB:
         case java.sql.Types.NCLOB:
            return 3;

         case java.sql.Types.DATE:
         case java.sql.Types.TIME:
         case java.sql.Types.TIMESTAMP:
         case java.sql.Types.TIMESTAMP_WITH_TIMEZONE:
         case java.sql.Types.TIME_WITH_TIMEZONE:
            return 4;

         case java.sql.Types.BINARY:
         case java.sql.Types.VARBINARY:
         case java.sql.Types.LONGVARBINARY:
         case java.sql.Types.BLOB:
            return 5;

         case java.sql.Types.BIT:
         case java.sql.Types.BOOLEAN:
            return 6;

         default:
            // Example: Types.ARRAY (2003) gives 2103, which is not one of the family numbers 1 to
            // 6.
            return sqlType + 100;
      }
   }

   static String typeName(final int sqlType) {
      switch (familyOf(sqlType)) {
         case 1:
            return "integer";

         case 2:
            return "decimal";

         case 3:
            return "character";

         case 4:
            return "date/time";

         case 5:
            return "binary";

         case 6:
            return "boolean";

         // Any result outside 1 to 6 can only come from familyOf()'s default branch, so every
         // unlisted code reads as other.
         default:
            return "other";
      }
   }

}
