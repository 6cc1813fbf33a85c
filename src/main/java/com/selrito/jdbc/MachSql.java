package com.selrito.jdbc;

/**
 * Rewrites "{ call ... }" escapes to "execute ..."; other escapes are kept as written. Parse state
 * lives in fields, so one instance must not parse from two threads at once.
 */
public class MachSql
{
/** used for parsing */

String odbcSql ;
StringBuffer machSql = null ;
StringBuffer tokenBuf = null ;
boolean in_string ; // escaped in string , do not test more
boolean in_call ; // inside a { call ... } escape
int sqlLength ;
int i ; // counter
char c ; // char under test

public MachSql()
{
machSql = new StringBuffer() ;
tokenBuf = new StringBuffer() ;
}

public String parse(String sql)
{
in_string = false ;
in_call = false ;
odbcSql = sql;
sqlLength = odbcSql.length() ; // get length ;
machSql.ensureCapacity(sqlLength);
machSql.setLength(0);

i = 0 ;
skipSpace() ; // skip leading white space if any
for ( ; i < sqlLength ;) // for every char
{
c = odbcSql.charAt(i) ;
// Text inside quotes is copied as is up to the next quote, so braces there are kept.
if ( in_string ) // just copy
{
machSql.append(c) ;
if ( c == '\'' )
in_string = false ;
i++ ;
continue ; // more char
}

if ( c == '\'' ) // match string
{
machSql.append(c) ;
in_string = true ;
i++ ;
continue ; // more char
}

// escape clause: { call ... } becomes execute ...
if ( c == '{' )
{

tokenBuf.setLength(0);
i++ ;
skipSpace() ; // skip white space if any
 // Takes exactly 4 chars after '{'. For example, "{ call p(1) }" gives "execute p(1) ". Fewer than
 // 4 chars left throws StringIndexOutOfBoundsException.
 for(int j = 0; j < 4; j++)
 {
 tokenBuf.append(c) ;
 i++ ;
 c = odbcSql.charAt(i);
 }

 if(tokenBuf.toString().equalsIgnoreCase("call"))
 {
  machSql.append("execute ");
  in_call = true ;
 }
 else // not a call: the text goes on as written
  machSql.append('{').append(tokenBuf).append(c);

// Skips one char after the keyword, normally the space.
i++ ;
 continue;
}

// The first '}' outside quotes that closes a call ends parsing; anything after it is dropped.
if ( c == '}' && in_call ) // match } call
break ; // do not copy } call

machSql.append(c) ;
i++ ;
}
return machSql.toString() ;
}

/** skip space */

void skipSpace()
{
// Only ' ' counts as space; tabs and newlines do not.
while ( ( i < sqlLength) && ( ( c = odbcSql.charAt(i) ) == ' ' ) )
i++ ;
}

}
