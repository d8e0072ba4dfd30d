/*
 * Builds randomized lists of numeric code strings from compact text descriptors, using
 * Collections.shuffle and a random pick among ';'-separated groups. Exceptions are swallowed, so
 * bad input yields an empty or partly built list.
 */
package com.meldavo.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class BadgeUtils {

  // the first character of codes gives how many numbers are shuffled
  public static List<String> getRandomCoffeeCodesWithRange(String codes) {
    // The output length equals codes.length(). For "3xyzw", 1..3 are shuffled into the first three
    // entries, then "2" (size minus one) fills the other two. If the first char has no numeric
    // value, getNumericValue gives -1, nothing is shuffled, and every entry is "-1".
    List<String> resultRandomNumbers = new ArrayList<>();
    try {
      if (codes.length() > 0) {

        char[] array = codes.toCharArray();
        int countNumbers = 0;
        countNumbers = Character.getNumericValue(array[0]);


        List<Integer> list = new ArrayList<>();
        for (int i = 1; i <= countNumbers; i++) {
          list.add(i);
        }

        Collections.shuffle(list);
        char [] beforeArray = codes.toCharArray();
        for (int i = 0; i < beforeArray.length; i++){
          if (i < list.size()) {
            resultRandomNumbers.add(""+list.get(i));
          }else{
            resultRandomNumbers.add(""+(list.size()-1));
          }
        }
      }

    } catch (Exception e) {
    }

    return resultRandomNumbers;
  }


  // get version codes v2
  public static List<String> getRandomCoffeeCodesV2WithRange(String sourceCodes, String minCodes, String maxCodes) {
    // Each group is a one-digit count followed by "min,max", with the minCodes and maxCodes
    // markers stripped from those values. For example, group "3a5,b9" with markers "a" and "b"
    // gives three distinct numbers from 5 to 9.
    List<String> resultRandomNumbers = new ArrayList<>();
    try {
      if (sourceCodes.length() > 0) {

        String[] arrayCodes = sourceCodes.split(";");

        Random rand = new Random();
        int itemIndex = rand.nextInt(arrayCodes.length);

        String countCodes = arrayCodes[itemIndex].substring(0,1);
        String codeMinMax = arrayCodes[itemIndex].substring(1,arrayCodes[itemIndex].length());
        String[] arrayMinMax = codeMinMax.split(",");

        int min = Integer.valueOf(arrayMinMax[0].replace(minCodes,""));
        int max = Integer.valueOf(arrayMinMax[1].replace(maxCodes,""));

        int countCodesInt = Integer.valueOf(countCodes);

        resultRandomNumbers = getRandomCoffeeCodesV2WithMinMax(min, max, countCodesInt);

        // The letter prefix depends only on whether ")" appears after index 0 of the whole source
        // string, not of the chosen group.
        int countChars = sourceCodes.indexOf(")");

        // prefix the result with a letter for the chosen code group (A, B, ...)
        boolean needAppend = countChars > 0 ? true: false;
        if (needAppend) {
          resultRandomNumbers.add(0, String.valueOf((char)(itemIndex+65)));
        }
      }
    } catch (Exception e) {
    }
    return resultRandomNumbers;
  }

  public static List<String> getRandomCoffeeCodesV2WithMinMax(int min, int max, int countCodesInt) {
    List<String> resultRandomNumbers = new ArrayList<>();
    // If min is above max, the list is empty. The returned subList is a view backed by the
    // shuffled list.
    if (min <= max) {
      for (int i = min; i<=max; i++){
        resultRandomNumbers.add(String.valueOf(i));
      }
      Collections.shuffle(resultRandomNumbers);
    }

    if (resultRandomNumbers.size() > countCodesInt) {
      return resultRandomNumbers.subList(0,countCodesInt);
    }
    return resultRandomNumbers;
  }


}
