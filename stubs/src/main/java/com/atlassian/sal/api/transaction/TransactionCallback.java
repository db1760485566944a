// Stand-in for Confluence's API: only the members the plugin calls.
package com.atlassian.sal.api.transaction;

public interface TransactionCallback<T> {
    T doInTransaction();
}
