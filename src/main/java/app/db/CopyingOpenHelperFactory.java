/*
 * Builds open helpers by asking the wrapped factory for one and handing it to a CopyingOpenHelper,
 * together with the stored name, file and callable.
 */
package app.db;

import java.io.File;
import java.util.concurrent.Callable;

import runtime.NullChecks;
import sqlite.OpenHelper;

public final class CopyingOpenHelperFactory implements OpenHelper.Factory {

    private final String name;
    private final File file;
    private final Callable callable;
    private final OpenHelper.Factory delegate;

    public CopyingOpenHelperFactory(String name, File file, Callable callable, OpenHelper.Factory mDelegate) {
        // Only the delegate is null-checked; name, file and callable may be null and are stored as
        // given.
        NullChecks.checkParameterNotNull(mDelegate, "mDelegate");
        this.name = name;
        this.file = file;
        this.callable = callable;
        this.delegate = mDelegate;
    }

    @Override
    public OpenHelper create(OpenHelper.Configuration configuration) {
        NullChecks.checkParameterNotNull(configuration, "configuration");

        // The delegate creates its helper from the same configuration, and the schema version
        // comes from the configuration's callback.
        return new CopyingOpenHelper(configuration.context, name, file, callable, configuration.callback.version,
                delegate.create(configuration));
    }
}
