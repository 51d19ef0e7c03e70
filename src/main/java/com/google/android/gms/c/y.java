package com.google.android.gms.c;

import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.MessageNano;

/**
 * Cloning goes through super.clone() and then ac.a(this, copy).
 */
public abstract class y<M extends y<M>> extends MessageNano {
   protected aa f;

   private M a() throws CloneNotSupportedException {
      y copy = (y)super.clone();
      ac.a(this, copy);
      return (M) copy;
   }

   @Override
   public void writeTo(CodedOutputByteBufferNano output) throws CodedOutputByteBufferNano.OutOfSpaceException {
      // A null f writes nothing, and computeSerializedSize() then reports 0.
      if(this.f != null) {
         for(int i = 0; i < this.f.a(); ++i) {
            this.f.a(i).a(output);
         }
      }

   }

   @Override
   protected int computeSerializedSize() {
      int size = 0;
      if(this.f != null) {
         for(int i = 0; i < this.f.a(); ++i) {
            size += this.f.a(i).a();
         }
      }

      return size;
   }

   @Override
   public M clone() throws CloneNotSupportedException {
      return this.a();
   }
}
