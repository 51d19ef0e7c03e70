package com.google.android.gms.c;

import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.Extension;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;
import java.lang.reflect.Array;

public final class z<M extends y<M>, T> {
   protected int type;
   protected Class<T> clazz;
   public int tag;
   protected boolean repeated;

   /**
    * A group puts a tag both before and after the message, so its size counts the tag twice.
    */
   private int computeSingularSerializedSize(Object value) {
      int fieldTag = WireFormatNano.getTagFieldNumber(this.tag);
      int size;
      switch(this.type) {
      case Extension.TYPE_GROUP:
         MessageNano message = (MessageNano)value;
         size = 2 * CodedOutputByteBufferNano.computeTagSize(fieldTag) + message.getSerializedSize();
         break;
      case Extension.TYPE_MESSAGE:
         size = CodedOutputByteBufferNano.computeMessageSize(fieldTag, (MessageNano)value);
         break;
      default:
         throw new IllegalArgumentException("Unknown type " + this.type);
      }

      return size;
   }

   private void writeSingularData(Object value, CodedOutputByteBufferNano output) {
      try {
         output.writeRawVarint32(this.tag);
         switch(this.type) {
         case Extension.TYPE_GROUP:
            MessageNano message = (MessageNano)value;
            int fieldTag = WireFormatNano.getTagFieldNumber(this.tag);
            message.writeTo(output);
            // This closing tag is the second tag that computeSingularSerializedSize counts for a
            // group.
            output.writeTag(fieldTag, 4);
            break;
         case Extension.TYPE_MESSAGE:
            output.writeMessageNoTag((MessageNano)value);
            break;
         default:
            throw new IllegalArgumentException("Unknown type " + this.type);
         }

      } catch (IOException e) {
         // Rethrown unchecked because this method declares no exceptions.
         throw new IllegalStateException(e);
      }
   }

   final int computeSerializedSize(Object value) {
      int size = 0;
      // When repeated is set, value is an array and null entries are skipped. The size and write
      // paths must skip the same entries or their totals disagree.
      if(this.repeated) {
         int length = Array.getLength(value);

         for(int i = 0; i < length; ++i) {
            if(Array.get(value, i) != null) {
               size += this.computeSingularSerializedSize(Array.get(value, i));
            }
         }
      } else {
         size = this.computeSingularSerializedSize(value);
      }

      return size;
   }

   final void writeTo(Object value, CodedOutputByteBufferNano output) {
      if(this.repeated) {
         int length = Array.getLength(value);

         for(int i = 0; i < length; ++i) {
            Object element = Array.get(value, i);
            if(element != null) {
               this.writeSingularData(element, output);
            }
         }
      } else {
         this.writeSingularData(value, output);
      }
   }
}
