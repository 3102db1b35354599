package edu.mit.ll.common.util;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <p>Title: WildcardMatchMap</p>
 * <p>Description: Map backed by a list with sequential search; keys of the
 * stored entries are also used as regular expressions when looking up.</p>
 */
public class WildcardMatchMap
   extends AbstractMap
   implements Cloneable, Serializable {
   /**
    * <p>Title: Entry</p>
    * <p>Description: Map entry that keeps a compiled pattern of its key for wildcard string matching.</p>
    */
   static class Entry implements java.util.Map.Entry {
      protected Object key;
      protected Object value;
      protected Pattern patt;

      /**
       * Constructor for Entry.
       * @param key Object
       * @param value Object
       */
      public Entry( Object key, Object value ) {
         this.key = key;
         this.value = value;
         // DOTALL lets '.' in a key also match line terminators. The key must be a String, and an
         // invalid regex fails here, when put adds the entry, not at lookup.
         patt = Pattern.compile( ( String )key, Pattern.DOTALL);
      }

      /**
       * @see java.util.Map.Entry#getKey()
       */
      public Object getKey() {
         return key;
      }


      /**
       * @see java.util.Map.Entry#getValue()
       */
      public Object getValue() {
         return value;
      }

      /**
       * Method getPatt returns the patt.
       * @return Pattern
       */
      public Pattern getPatt() {
         return patt;
      }

         /**
          * @see java.util.Map.Entry#setValue(Object)
          */
      public Object setValue( Object newValue ) {
         Object oldValue = value;
         value = newValue;
         return oldValue;
      }

      /**
       * A key and value match when they are both null or both equal
       * to each other.
       * @see java.util.Map.Entry#equals(Object)
       */
      public boolean equals( Object o ) {

         if ( ! ( o instanceof Map.Entry ) )
            return false;
         Map.Entry e = ( Map.Entry )o;
            // Only key and value are compared; the compiled pattern plays no part.
            return ( key == null ?
                     e.getKey() == null : key.equals( e.getKey() ) )
               && ( value == null ?
                    e.getValue() == null : value.equals( e.getValue() ) );
      }

      public int hashCode() {
         int keyHash = ( key == null ? 0 : key.hashCode() );
         int valueHash = ( value == null ? 0 : value.hashCode() );
         return keyHash ^ valueHash;
      }

      public String toString() {
         return key + "=" + value;
      }
   }

   /**
    * Entries are kept in insertion order. The first entry whose key equals or matches a lookup key
    * wins, so earlier entries take precedence.
    */
   private ArrayList list;
   private Set entries = null;

   public WildcardMatchMap() {
      super();
      list = new ArrayList();
   }

   public WildcardMatchMap( Map m ) {
      super();
      list = new ArrayList();
      putAll( m );
   }

   public WildcardMatchMap( int initialCapacity ) {
      super();
      list = new ArrayList( initialCapacity );
   }

   /**
    * Lazily created, shared set view backed by the entry list.
    * @see java.util.Map#entrySet()
    */
   public Set entrySet() {
      if ( entries == null ) {

         // The view writes through to the list. clear() and the list iterator's remove() change
         // the map itself.
         entries = new AbstractSet() {
            public void clear() {
               list.clear();
            }

            public Iterator iterator() {
               return list.iterator();
            }

            public int size() {
               return list.size();
            }
         };
      }
      return entries;
   }

   /**
    * Replaces the value of an entry with an equal key, otherwise adds a new entry.
    * @see java.util.Map#put(Object, Object)
    */
   public Object put( Object key, Object value ) {
      int i;
      int size = list.size();
      Map.Entry entry = null;
      Object oldValue = null;

      if ( key == null ) {

         for ( i = 0; i < size; i++ ) {
            entry = ( Map.Entry )list.get( i );
            if ( entry.getKey() == null )
               break;
         }
      }
      else {

         for ( i = 0; i < size; i++ ) {
            entry = ( Map.Entry )list.get( i );

            // Put compares keys exactly and never by pattern. A key that an existing pattern would
            // match still gets its own entry.
            if ( key.equals( entry.getKey() ) )
               break;
         }
      }

      // i < size only when the loop stopped on a matching key.
      if ( i < size ) {
         oldValue = entry.getValue();
         entry.setValue( value );
      }
      else {
         list.add( new Entry( key, value ) );
      }
      return oldValue;
   }

   /**
    * @see java.util.Map#containsKey(Object)
    */
   public boolean containsKey( Object key ) {
      Iterator i = entrySet().iterator();
      Map.Entry e;

      if ( key == null ) {

         while ( i.hasNext() ) {
            e = ( Map.Entry )i.next();

            if ( e.getKey() == null )
               return true;
         }
      }
      else {

            // Exact key match first, then the entry's key pattern is searched
            // for in the candidate key.
            while ( i.hasNext() ) {
               e = ( Map.Entry )i.next();

               if ( key.equals( e.getKey() ) )
                  return true;

               // find() searches anywhere in the lookup key, not the whole key: stored "ab"
               // matches "xaby". The lookup key must be a String.
               Matcher matcher = ( (Entry)e ).getPatt().matcher( (String)key );

               if( matcher.find() ) {
                  return true;
               }
            }
      }
      return false;
   }

   /**
    * @see java.util.Map#get(Object)
    */
   public Object get( Object key ) {
      Iterator i = entrySet().iterator();
      Map.Entry e;

      if ( key == null ) {

         while ( i.hasNext() ) {
            e = ( Map.Entry )i.next();

            if ( e.getKey() == null )
               return e.getValue();
         }
      }
      else {

            // Exact key match first, then the entry's key pattern is searched
            // for in the candidate key.
            while ( i.hasNext() ) {
               e = ( Map.Entry )i.next();

               if ( key.equals( e.getKey() ) )
                  return e.getValue();

               // Same rule as containsKey: substring match by find(), first entry in list order
               // wins.
               Matcher matcher = ( (Entry)e ).getPatt().matcher( (String)key );

               if( matcher.find() ) {
                  return e.getValue();
               }
            }
      }
      return null;
   }

   public Object clone() {
      // Entries are rebuilt through put, so patterns are compiled again. The value objects are the
      // same references as in this map.
      return new WildcardMatchMap( this );
   }

}
