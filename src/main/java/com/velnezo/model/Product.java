/*
 * Lists three products whose constant names, and so valueOf strings, are lowercase.
 */
package com.velnezo.model;

public enum Product {
  jira, confluence, bitbucket;
}
