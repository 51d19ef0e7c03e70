package com.google.android.gms.c;

import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.Extension;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;
import java.lang.reflect.Array;

public final class z<M extends y<M>, T> {
   protected int a;
   protected Class<T> b;
   public int c;
   protected boolean d;

   /**
    * Case 10 puts a tag both before and after the message, so its size counts the tag twice.
    */
   private int b(Object value) {
      int fieldTag = WireFormatNano.getTagFieldNumber(this.c);
      int size;
      switch(this.a) {
      case Extension.TYPE_GROUP:
         MessageNano message = (MessageNano)value;
         size = 2 * CodedOutputByteBufferNano.computeTagSize(fieldTag) + message.getSerializedSize();
         break;
      case Extension.TYPE_MESSAGE:
         size = CodedOutputByteBufferNano.computeMessageSize(fieldTag, (MessageNano)value);
         break;
      default:
         throw new IllegalArgumentException("Unknown type " + this.a);
      }

      return size;
   }

   private void b(Object value, CodedOutputByteBufferNano output) {
      try {
         output.writeRawVarint32(this.c);
         switch(this.a) {
         case Extension.TYPE_GROUP:
            MessageNano message = (MessageNano)value;
            int fieldTag = WireFormatNano.getTagFieldNumber(this.c);
            message.writeTo(output);
            // This closing tag is the second tag that b(Object) counts for case 10.
            output.writeTag(fieldTag, 4);
            break;
         case Extension.TYPE_MESSAGE:
            output.writeMessageNoTag((MessageNano)value);
            break;
         default:
            throw new IllegalArgumentException("Unknown type " + this.a);
         }

      } catch (IOException e) {
         // Rethrown unchecked because this method declares no exceptions.
         throw new IllegalStateException(e);
      }
   }

   final int a(Object value) {
      int size = 0;
      // When d is set, value is an array and null entries are skipped. The size and write paths
      // must skip the same entries or their totals disagree.
      if(this.d) {
         int length = Array.getLength(value);

         for(int i = 0; i < length; ++i) {
            if(Array.get(value, i) != null) {
               size += this.b(Array.get(value, i));
            }
         }
      } else {
         size = this.b(value);
      }

      return size;
   }

   final void a(Object value, CodedOutputByteBufferNano output) {
      if(this.d) {
         int length = Array.getLength(value);

         for(int i = 0; i < length; ++i) {
            Object element = Array.get(value, i);
            if(element != null) {
               this.b(element, output);
            }
         }
      } else {
         this.b(value, output);
      }
   }
}
