/*
 * Declares an empty class FilePath with no fields or methods.
 */
package com.zalvibex.prova.globalparams;

public class FilePath {

}
