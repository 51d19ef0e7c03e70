package com.google.android.gms.c;

/**
 * Copying goes through super.c() and then ac.a(this, copy); clone() and c() both use this path.
 */
public abstract class y<M extends y<M>> extends ad {
   protected aa f;

   private M a() throws CloneNotSupportedException {
      y copy = (y)super.c();
      ac.a(this, copy);
      return (M) copy;
   }

   @Override
   public void a(x output) throws x.a {
      // A null f writes nothing, and b() then reports 0.
      if(this.f != null) {
         for(int i = 0; i < this.f.a(); ++i) {
            this.f.a(i).a(output);
         }
      }

   }

   @Override
   protected int b() {
      int size = 0;
      if(this.f != null) {
         for(int i = 0; i < this.f.a(); ++i) {
            size += this.f.a(i).a();
         }
      }

      return size;
   }

   @Override
   public final ad c() throws CloneNotSupportedException {
      return (ad)this.a();
   }

   @Override
   public Object clone() throws CloneNotSupportedException {
      return this.a();
   }
}
