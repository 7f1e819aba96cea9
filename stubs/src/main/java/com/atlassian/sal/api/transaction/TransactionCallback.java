// Stand-in for SAL's TransactionCallback: the work done inside TransactionTemplate.execute.
package com.atlassian.sal.api.transaction;

public interface TransactionCallback<T> {

    T doInTransaction();
}
