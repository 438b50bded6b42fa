/*
 * Names four kinds of path that a job can expose.
 */
package dev.raltelor.product.controller;

public enum JobPathKind { RESULT_FOLDER, COMPATIBILITY_REPORT, TRANSFORMATION_LOG, CONVERSION_REPORT }
