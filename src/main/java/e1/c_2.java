package e1;

import X0.H_2;

// Shared scheduler-backed dispatcher named "Dispatchers.Default"; it cannot be closed.
public final class c_2 extends f_2 {
   /**
    * The single shared instance; the private constructor allows no others.
    */
   public static final c_2 m = new c_2();

   private c_2() {
      super(j_2.c, j_2.d, j_2.e, j_2.a);
   }

   @Override
   public String toString() {
      return "Dispatchers.Default";
   }

   @Override
   public H_2 J(int parallelism, String name) {
      c1.l_2.a(parallelism);
      // Parallelism at or above j_2.c takes the c1.l_2.b path; smaller values use the superclass.
      return parallelism >= j_2.c ? c1.l_2.b(this, name) : super.J(parallelism, name);
   }

   @Override
   public void close() {
      throw new UnsupportedOperationException("Dispatchers.Default cannot be closed");
   }
}
