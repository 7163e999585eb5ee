/*
 * Null-aware equality, varargs hashing and a builder for strings shaped like "Name{a=1, b=2}".
 * ToStringHelper keeps the name=value entries in the order add is called and joins them only in
 * toString.
 */
package signin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.google.android.gms.common.internal.Preconditions;

public final class ObjectHelper {
   public static boolean equal(Object first, Object second) {
      boolean result;
      // Same reference, including two nulls, is true. A null first argument against a non-null is
      // false. Otherwise first.equals decides, so equal("a", null) is false.
      if (first != second && (first == null || !first.equals(second))) {
         result = false;
      } else {
         result = true;
      }

      return result;
   }

   public static int hash(Object... values) {
      // Order matters and null elements are allowed; with no arguments the result is
      // Arrays.hashCode of an empty array, which is 1.
      return Arrays.hashCode(values);
   }

   public static ObjectHelper.ToStringHelper toStringHelper(Object instance) {
      return new ObjectHelper.ToStringHelper(instance);
   }

   public static final class ToStringHelper {
      private final List<String> fields;
      private final Object instance;

      private ToStringHelper(Object instance) {
         // A null instance throws here, so toString can always read its class name.
         this.instance = Preconditions.checkNotNull(instance);
         this.fields = new ArrayList<>();
      }

      @Override
      public final String toString() {
         StringBuilder builder = new StringBuilder(100);
         builder.append(this.instance.getClass().getSimpleName());
         builder.append('{');
         int size = this.fields.size();

         // Example: entries "a=1" and "b=null" on an instance of class Foo give "Foo{a=1,
         // b=null}", with the separator only between entries.
         for(int i = 0; i < size; ++i) {
            builder.append(this.fields.get(i));
            if (i < size - 1) {
               builder.append(", ");
            }
         }

         builder.append('}');
         return builder.toString();
      }

      public final ObjectHelper.ToStringHelper add(String name, Object value) {
         List<String> fields = this.fields;
         // A null name throws, while a null value is rendered as "null" by String.valueOf.
         name = Preconditions.checkNotNull(name);
         String text = String.valueOf(value);
         StringBuilder builder = new StringBuilder(String.valueOf(name).length() + 1 + text.length());
         builder.append(name);
         builder.append("=");
         builder.append(text);
         fields.add(builder.toString());
         return this;
      }
   }
}
