package com.weldator.android;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

  /* Computes differences between objects and patches objects with the non-null
   * fields of other objects, field by field via reflection.
   *
   * Values are only considered if they aren't null and, in the case the
   * value in the other object isn't null, also not equal in both objects.
   */
class ObjectPatcher {

    // non-null fields of first that are missing from or different in second
    private <T extends ISerializable> T computeFieldDiff(T first, T second) {
      // Uses the runtime class of first and only its declared fields, so inherited fields are not
      // compared. The result is null when nothing differs, otherwise a fresh instance holding only
      // the differing fields, which needs a no-argument constructor.
      Class<? extends T> clazz = (Class<? extends T>) first.getClass();
      T fieldsDiff = null; // NULL means no difference

      // Fields are read without setAccessible, so a field not accessible from this class is logged
      // and skipped.
      for(Field f: clazz.getDeclaredFields()) {
        // no access to private fields
        if(Modifier.isPrivate(f.getModifiers())) continue;
        // no need to check static variables
        if(Modifier.isStatic(f.getModifiers())) continue;

        Object value1 = null;

        try {
          value1 = f.get(first);
        }
        catch (IllegalAccessException e) {
          Logger.error("PATCHER", "error while objDiff-get(one): " +
              "IllegalAccessException. Were accessing field " + f.getName() + " in type " + clazz.getName());
          e.printStackTrace();
          continue;
        }
        catch (IllegalArgumentException e) {
          Logger.error("PATCHER", "error while objDiff-get(one): " +
              "IllegalArgumentException. Were accessing field " + f.getName() + " in type " + clazz.getName());
          e.printStackTrace();
          continue;
        }
        // Fields null in first never count, so a value present only in second is not part of the
        // difference.
        if(value1 == null) continue;

        Object value2 = null;
        try {
          value2 = f.get(second);
        }
        catch (IllegalAccessException e) {
          Logger.error("PATCHER", "error while objDiff-get(two): " +
              "IllegalAccessException. Were accessing field " + f.getName() + " in type " + clazz.getName());
          e.printStackTrace();
          continue;
        }
        catch (IllegalArgumentException e) {
          Logger.error("PATCHER", "error while objDiff-get(two): " +
              "IllegalArgumentException. Were accessing field " + f.getName() + " in type " + clazz.getName());
          e.printStackTrace();
          continue;
        }

        if(value2 == null) {
          // if the value was set (non-null) in `first` but not in `second` then we take it;
          if(fieldsDiff == null) fieldsDiff = getInstance(clazz);

          try {
            f.set(fieldsDiff, f.get(first));
          }
          catch (IllegalAccessException e) {
            Logger.error("PATCHER", "error while objDiff-set(objDiff, f.get(one)): " +
                "IllegalAccessException. Were accessing field " + f.getName() + " in type " + clazz.getName());
            e.printStackTrace();
            continue;
          }
          catch (IllegalArgumentException e) {
            Logger.error("PATCHER", "error while objDiff-set(objDiff, f.get(one)): " +
                "IllegalArgumentException. Were accessing field " + f.getName() + " in type " + clazz.getName());
            e.printStackTrace();
            continue;
          }
        }
        else {
          //neither of the two is null;
          // we recursively compute the difference between the two field values
          Object fieldDiff = null;

          try {
            // Primitive fields come back boxed from Field.get, so they reach the equals comparison
            // in computeDifference.
            fieldDiff = computeDifference(f.get(first), f.get(second));
          } catch (IllegalAccessException e) {
            e.printStackTrace();
            continue;
          }

          if (fieldDiff != null) {
            if (fieldsDiff == null) fieldsDiff = getInstance(clazz);

            try {
              f.set(fieldsDiff, fieldDiff);
            }
            catch (IllegalAccessException e) {
              Logger.error("PATCHER", "error while objDiff-obj-set(objDiff, fieldDiff): " +
                  "IllegalAccessException. Were accessing field " + f.getName() + " in type " + clazz.getName());
              e.printStackTrace();
            }
            catch (IllegalArgumentException e) {
              Logger.error("PATCHER", "error while objDiff-obj-set(objDiff, fieldDiff): " +
                  "IllegalArgumentException. Were accessing field " + f.getName() + " in type " + clazz.getName());
              e.printStackTrace();
            }
          }
        }
      }

      return fieldsDiff;
    }

    /**
     * Only these six types are compared by equals. Any other non-array value, including boxed
     * Short, Byte or Character, must be an ISerializable or computeDifference throws
     * AssertionError.
     */
    private boolean isSimpleType(Class<?> clazz) {
      return clazz.getName().equals(String.class.getName()) ||
          clazz.getName().equals(Integer.class.getName()) ||
          clazz.getName().equals(Boolean.class.getName()) ||
          clazz.getName().equals(Double.class.getName()) ||
          clazz.getName().equals(Float.class.getName()) ||
          clazz.getName().equals(Long.class.getName());
    }


    // In case of arrays, we do an Object-wise difference
    private <T> T[] arrayDifference(@NonNull T[] first, @NonNull T[] two) {
      // Collects the non-null elements of first with no match in two, and returns null if every
      // one has a match. Duplicates are not counted: [a, a] against [a] gives null.
      ArrayList<T> diff = null;

      for(T x1: first) {
        if(x1 == null) continue;

        boolean found = false;

        for(T x2: two) {
          if(x2 == null) continue;
          if(computeDifference(x1, x2) == null) {
            found = true;
            break;
          }
        }

        if(!found) {
          if(diff == null) diff = new ArrayList<>();
          diff.add(x1);
        }
      }

      if(diff == null) {
        return null;
      }
      else {
        int size = diff.size();
        // The component type of first keeps the result typed as T[] rather than Object[].
        T[] resultArr = (T[]) Array.newInstance(first.getClass().getComponentType(), size);
        return diff.toArray(resultArr);
      }
    }

    // Primitive arrays are copied element by element into boxed values.
    private Object[] toObjectArray(Object array) {
      if (array instanceof Object[]) return (Object[]) array;
      int length = Array.getLength(array);
      Object[] boxed = new Object[length];
      for (int i = 0; i < length; i++) boxed[i] = Array.get(array, i);
      return boxed;
    }

    private <S> S getInstance(Class<S> clazz) {
      try {
        // Returns null when the class cannot be instantiated.
        return clazz.newInstance();
      }
      catch (InstantiationException e) {
        Logger.error("PATCHER", "error while getInstance: " + e.getMessage());
        e.printStackTrace();
      }
      catch (IllegalAccessException e) {
        Logger.error("PATCHER", "error while getInstance: " + e.getMessage());
        e.printStackTrace();
      }
      return null;
    }

    boolean isSameModule(ApiClient.ModuleModel oneModel, ApiClient.ModuleModel twoModel) {
      // Both null counts as the same module, exactly one null as different. Since fields null in
      // oneModel are ignored, a field set only in twoModel does not make them differ.
      if(oneModel == null && twoModel == null) return true;
      if(oneModel == null || twoModel == null) return false;

      return computeDifference(oneModel, twoModel) == null;
    }

    // computes a non-null difference between two objects only if their fields aren't null and
    //  (for simple objects) are different and for comparable objects their fields differ.
    @Nullable <T> T computeDifference(@NonNull T old, @NonNull T newer) {
      {
        Class<?> oldClass = old.getClass();
        Class<?> newerClass = newer.getClass();

        // Differing classes continue only when newer is a subclass of old. Unrelated types return
        // null, the same result as for equal objects.
        if(oldClass != newerClass) {
          Logger.error("PATCHER", "Different types between the two objects: " +
              oldClass + "; name: "+ oldClass.getName() + newerClass + "; name: " +
              newerClass.getName());

          try {
            newerClass.asSubclass(oldClass);
          }
          catch (ClassCastException e) {
            Logger.error("PATCHER", e.getMessage());
            return null;
          }
        }
      }

      Class<?> objClass = old.getClass();

      if(objClass.isPrimitive()) {
        Logger.warning("PATCHER" , " is primitive");
        return old;
      }

      if(isSimpleType(objClass)) {
        // For simple types the difference is old itself when the values differ.
        return (old.equals(newer)) ? null : old;
      }
      else if (objClass.isArray()) {
        Object[] arrayOld = toObjectArray(old);
        Object[] arrayNewer = toObjectArray(newer);

        // Arrays are compared in both directions as unordered collections, so [1, 2] and [2, 1]
        // give null. Any mismatch returns the whole old array.
        Object[] oldInNewAndNew = arrayDifference(arrayOld, arrayNewer);
        Object[] newInOldAndNew = arrayDifference(arrayNewer, arrayOld);

        return (oldInNewAndNew == null && newInOldAndNew == null) ?
            null : old;
      }
      else {
        if(!(old instanceof ISerializable)) {
          throw new AssertionError();
        }

        if(!(newer instanceof ISerializable)) throw new AssertionError();

        // Recurses field by field, so nested objects must themselves be ISerializables.
        return (T) computeFieldDiff((ISerializable) old, (ISerializable) newer);
        }
    }

    /*
     *  Update the fields of $toPatchObj with the non-null fields of $patchingObj
     */
    <T extends ISerializable> void patchFields(T patchingObj, T toPatchObj, Class<? extends T> clazz) {

      // Only the declared fields of clazz are patched. Fields null in patchingObj are never
      // copied, so patching cannot clear a value.
      for(Field field: clazz.getDeclaredFields()) {
        try {
          // no access to private fields
          if(Modifier.isPrivate(field.getModifiers())) continue;

          if (field.get(patchingObj) == null) continue;

          // do not patch static variables
          if(Modifier.isStatic(field.getModifiers())) continue;

          // Empty target fields, primitives, simple types and arrays are overwritten with the
          // patching value; arrays are replaced whole, not merged.
          if (field.get(toPatchObj) == null) {
            field.set(toPatchObj, field.get(patchingObj));
          }
          else if(field.getType().isPrimitive()) {
            field.set(toPatchObj, field.get(patchingObj));
          }
          else if(isSimpleType(field.getType())) {
            field.set(toPatchObj, field.get(patchingObj));
          }
          else if (field.getType().isArray()) {
            field.set(toPatchObj, field.get(patchingObj));
          }
          else {
            // Other fields are patched recursively in place, so both sub-objects must be
            // ISerializables. The declared field type, not the runtime type, decides which
            // fields are visited.
            ISerializable patchingSubObj = (ISerializable) field.get(patchingObj);
            ISerializable toPatchSubObj = (ISerializable) field.get(toPatchObj);

            patchFields(patchingSubObj, toPatchSubObj,
                (Class<? extends ISerializable>) field.getType());
          }
        } catch (IllegalAccessException e) {
          e.printStackTrace();
        } catch (IllegalArgumentException e) {
          e.printStackTrace();
        }
      }
    }
  }
