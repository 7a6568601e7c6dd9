package e1;

import c1.p_2;

public final class d_2 extends p_2 {
   public d_2() {
      // The only behaviour is passing false to the superclass constructor.
      super(false);
   }
}
