/*
 * Builds a channel number of up to four digits from single digits fed in one at a time, shifting
 * the earlier digits left the way a calculator display does. Each slot holds -1 while empty.
 * handle fills the slots from the units side, isComplete reports when all four are set, and the
 * two getters turn the slots into an int or a dash-padded string.
 */
package com.raltatia.ui.helper;

import java.security.InvalidParameterException;

/**
 * Collects up to four digits entered by the user into a channel number.
 */

public class ChannelChanger {
      
      /**
       * Each slot uses -1 for no digit, which is distinct from a typed 0. Slots fill from units
       * upward, so a set slot never has an empty slot below it.
       */
      private int thousandsDigit = -1;
      private int hundredsDigit = -1;
      private int tensDigit = -1;
      private int unitsDigit = -1;
      
      public void handle (int newDigit){
            if (newDigit < 0 || newDigit > 9){
                  throw new InvalidParameterException("Invalid digit");
            }
            // Example: entering 4, 0, 7 gives units 4; then tens 4, units 0; then hundreds 4, tens
            // 0, units 7.
            if (unitsDigit == -1) {
                  unitsDigit = newDigit;
            } else if (tensDigit == -1) {
                  tensDigit = unitsDigit;
                  unitsDigit = newDigit;
            } else if (hundredsDigit == -1){
                  hundredsDigit = tensDigit;
                  tensDigit = unitsDigit;
                  unitsDigit = newDigit;
            } else if (thousandsDigit == -1){
                  thousandsDigit = hundredsDigit;
                  hundredsDigit = tensDigit;
                  tensDigit = unitsDigit;
                  unitsDigit = newDigit;
            } else {
                  // A fifth digit clears the previous four and starts a new entry that holds only
                  // this digit.
                  unitsDigit = newDigit;
                  tensDigit = -1;
                  hundredsDigit = -1;
                  thousandsDigit = -1;
            }
      }
      
      public void reset (){
            thousandsDigit = -1;
            hundredsDigit = -1;
            tensDigit = -1;
            unitsDigit = -1;
      }
      
      public boolean isComplete (){
            return thousandsDigit != -1 && hundredsDigit != -1 && tensDigit != -1 && unitsDigit != -1;
      }
      
      public int getRequestedChannelNumber(){
            // Empty slots are -1 and fail every > 0 test, so an empty changer yields 0. The slots
            // -, 4, 0, 7 give 400 + 7 = 407.
            int num = 0;
            if (thousandsDigit > 0) {
                  num += (thousandsDigit * 1000);
            }
            if (hundredsDigit > 0) {
                  num += (hundredsDigit * 100);
            }
            if (tensDigit > 0) {
                  num += (tensDigit * 10);
            }
            if (unitsDigit > 0) {
                  num += unitsDigit;
            }
            return num;
      }
      
      public String getRequestedChannelNumberFormatted(){
            // Empty slots print as "-", so after entering 4 and then 0 the result is "--40".
            String num = "";
            if (thousandsDigit > -1) {
                  num += String.valueOf(thousandsDigit);
            } else {
                  num += "-";
            }
            if (hundredsDigit > -1) {
                  num += String.valueOf(hundredsDigit);
            } else {
                  num += "-";
            }
            if (tensDigit > -1) {
                  num += String.valueOf(tensDigit);
            } else {
                  num += "-";
            }
            if (unitsDigit > -1) {
                  num += String.valueOf(unitsDigit);
            } else {
                  num += "-";
            }
            return num;
      }
}
