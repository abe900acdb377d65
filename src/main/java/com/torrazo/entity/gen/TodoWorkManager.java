package com.torrazo.entity.gen;

import com.torrazo.librarianinterfaces.IVersion;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Manages the child generations that still need to be done.
 * It implements Iterable<EntityInstance> so that an instance can be used
 * as: <br>
 * for (EntityInstance instance : new TodoWorkManager()) {}
 */
class TodoWorkManager implements Iterable<EntityInstance>, Iterator<EntityInstance>
{
   // Child generations that are complete.
   private Set<EntityInstance> doneList;

   // Child generations that still need to be done.
   private Set<EntityInstance> todoList = new LinkedHashSet<EntityInstance>();


   /**
    * Create an empty instance.
    */
   public TodoWorkManager()
   {
      // The doneList catches recursive loops.
      doneList = new HashSet<EntityInstance>();
   }


   /**
    * Notify of an instance that needs to be added to the todoList.
    * @param childEntityName The name of the entity.
    * @param version The version of the entity to be instantiated.
    * @param childGenerics A map of the names (key) and values for the parameters.
    * @param recurseIntoChild true if we will recurse into this child;
    *    false otherwise.
    */
   public void notifyChildRequest(String childEntityName,
                                     IVersion version,
                                     Map<String,String> childGenerics,
                                     boolean recurseIntoChild )
   {
      // Children that are not recursed into are never recorded, even in doneList.
      if ( recurseIntoChild == true )
      {
         EntityInstance request = new EntityInstance(childEntityName, version, childGenerics);
         if ( !doneList.contains(request) )
         {
            // We have not seen this exact generation request, so remember it.
            todoList.add(request);
         }
      }
   }


   /**
    * Get, and remove from the worklist, the next entity instance to generate.
    * @return The next entity instance to generate.
    */
   @Override
   public synchronized EntityInstance next()
   {
      // Get the next instance expected to be generated.
      EntityInstance instance = todoList.iterator().next();

      // We need to remove this item from the todoList because we don't want to
      // generate the same child again. We keep adding to the doneList for
      // circular dependency detection.
      todoList.remove(instance);
      // An instance is marked done when it is taken, not when it finishes, so a request for it
      // made during its own generation is dropped, which breaks cycles. Calling this on an empty
      // list throws NoSuchElementException.
      doneList.add(instance);
      return instance;
   }


   // -----------------------------------------
   // -- Iterable implementation

   /**
    * Returns an iterator over the elements in this collection.
    */
   @Override
   public Iterator<EntityInstance> iterator() {
      // Returns itself, so every for-each loop drains the same worklist and cannot restart.
      return this;
   }


   // -----------------------------------------
   // -- Iterator<EntityInstance> implementation


   /**
    * Returns true if the iteration has more elements.
    */
   @Override
   public boolean hasNext() {
      // Requests added during iteration are picked up, because the set is checked again on each
      // step.
      return ! todoList.isEmpty();
   }


   /**
    * Removes from the underlying collection the last element returned by the
    * iterator. Currently not supported, and will throw
    * an UnsupportedOperationException.
    */
   @Override
   public void remove() {
      throw new UnsupportedOperationException();
   }
}
