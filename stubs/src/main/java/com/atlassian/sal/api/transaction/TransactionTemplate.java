// Stand-in for SAL's TransactionTemplate: runs a callback in a transaction.
package com.atlassian.sal.api.transaction;

public interface TransactionTemplate {

    <T> T execute(TransactionCallback<T> action);
}
