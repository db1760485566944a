// Stand-in for Confluence's ActiveObjects service: hands each call on to the real net.java.ao EntityManager,
// on an embedded HSQLDB database kept in the host's data folder.
package standin;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.transaction.TransactionCallback;

import java.io.File;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.Callable;

import net.java.ao.EntityManager;
import net.java.ao.RawEntity;
import net.java.ao.Transaction;
import net.java.ao.builder.EntityManagerBuilder;

public class AoActiveObjects implements ActiveObjects {
    private final EntityManager entityManager;

    @SafeVarargs
    public AoActiveObjects(File dataDir, Class<? extends RawEntity<?>>... entities) throws SQLException {
        // The data lives in an embedded HSQLDB database under dataDir/ao, and write_delay=false
        // makes HSQLDB write each commit to its file at once; Confluence keeps these tables in its
        // own configured database.
        entityManager = EntityManagerBuilder.url("jdbc:hsqldb:file:" + new File(dataDir, "ao").getAbsolutePath()
                + ";hsqldb.write_delay=false").username("SA").password("").none().build();
        entityManager.migrate(entities);
    }

    @Override
    public <T extends RawEntity<K>, K> T[] find(Class<T> type) {
        return sql(() -> entityManager.find(type));
    }

    @Override
    public <T extends RawEntity<K>, K> T get(Class<T> type, K key) {
        return sql(() -> entityManager.get(type, key));
    }

    @Override
    public <T extends RawEntity<K>, K> T create(Class<T> type, Map<String, Object> params) {
        return sql(() -> entityManager.create(type, params));
    }

    @Override
    public void delete(RawEntity<?>... entities) {
        sql(() -> {
            entityManager.delete(entities);
            return null;
        });
    }

    @Override
    public <T> T executeInTransaction(TransactionCallback<T> callback) {
        return sql(() -> new Transaction<T>(entityManager) {
            @Override
            protected T run() {
                return callback.doInTransaction();
            }
        }.execute());
    }

    private static <R> R sql(Callable<R> call) {
        try {
            return call.call();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
