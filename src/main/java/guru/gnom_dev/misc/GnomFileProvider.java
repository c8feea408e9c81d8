/*
 * FileProvider subclass whose fully qualified name FileUtils.getFileUri passes as the authority.
 */
package guru.gnom_dev.misc;

import androidx.core.content.FileProvider;

public class GnomFileProvider extends FileProvider {
}
