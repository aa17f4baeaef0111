// Stand-in for the Parse SDK's ParseException: the error a background save reports.
package com.parse;

public class ParseException extends Exception {
}
