// Stands in for the Bitbucket host's API type com.atlassian.sal.api.transaction.TransactionCallback.
package com.atlassian.sal.api.transaction;

/**
 * Work run inside one transaction.
 */
public interface TransactionCallback<T> {

    T doInTransaction();
}
