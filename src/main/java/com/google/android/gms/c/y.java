/*
 * Abstract base for nano protobuf messages whose own serialization covers only the stored unknown
 * fields. writeTo emits each stored field in index order, and computeSerializedSize sums the sizes
 * of the same fields in the same order, so the reported size matches the bytes written. clone
 * copies the object, then gives the copy its own unknown-field data through cloneMessage.
 */
package com.google.android.gms.c;

import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.MessageNano;

/**
 * Cloning goes through super.clone() and then InternalNano.cloneUnknownFieldData(this, copy).
 */
public abstract class y<M extends y<M>> extends MessageNano {
   protected FieldArray unknownFieldData;

   /**
    * The cast to M is unchecked, so the result has the right type only when a subclass binds M to
    * itself.
    */
   private M cloneMessage() throws CloneNotSupportedException {
      y copy = (y)super.clone();
      InternalNano.cloneUnknownFieldData(this, copy);
      return (M) copy;
   }

   @Override
   public void writeTo(CodedOutputByteBufferNano output) throws CodedOutputByteBufferNano.OutOfSpaceException {
      // A null unknownFieldData writes nothing, and computeSerializedSize() then reports 0.
      if(this.unknownFieldData != null) {
         for(int i = 0; i < this.unknownFieldData.size(); ++i) {
            this.unknownFieldData.dataAt(i).writeTo(output);
         }
      }

   }

   @Override
   protected int computeSerializedSize() {
      int size = 0;
      if(this.unknownFieldData != null) {
         for(int i = 0; i < this.unknownFieldData.size(); ++i) {
            // Each entry reports its own size, tag included, so the total is the exact byte count
            // that writeTo produces.
            size += this.unknownFieldData.dataAt(i).computeSerializedSize();
         }
      }

      return size;
   }

   @Override
   public M clone() throws CloneNotSupportedException {
      return this.cloneMessage();
   }
}
