/*
 * Checked exception that pairs an error category from Constants with a message, and can print both
 * to standard output.
 */
package com.alvetia.exceptions;

import com.alvetia.Constants;

public class SPNSException extends Exception {
  private static final long serialVersionUID = 1L;
  public Constants.EnumErrorType exceptionType;

  public SPNSException(Constants.EnumErrorType exceptionType) {
    // With no message given, a generic text is used, so description still prints a readable line.
    super("Unknown exception");
    this.exceptionType = exceptionType;
  }

  public SPNSException(Constants.EnumErrorType exceptionType, String message) {
    super(message);
    this.exceptionType = exceptionType;
  }

  public void description() {
    System.out.println("Exception Type: " + this.exceptionType + ". Description: " + super.getMessage());
  }
}
