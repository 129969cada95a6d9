package com.ralrovan.nuoservices;

public final class R {

  private R() {} // Prevent instantiation.
}
