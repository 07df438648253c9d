// Rewrites a support-library AAR (android.support.*) to androidx, as Gradle's Jetifier does.
// run: java -cp 'target/jetifier/*' tools/Jetify.java IN.aar OUT.aar
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;
import java.io.File;
import java.util.Set;

public class Jetify {
    public static void main(String[] args) {
        // Builds a processor from Jetifier's bundled default mapping config, set to map
        // support-library names forward to androidx and to fall back when a referenced type cannot
        // be found.
        Processor p = Processor.Companion.createProcessor3(ConfigParser.INSTANCE.loadDefaultConfig(),
                false /* reversed */, false /* rewritingSupportLib */, true /* useFallbackIfTypeIsMissing */,
                false /* allowAmbiguousPackages */, false /* stripSignatures */, null /* dataBindingVersion */);
        // Reads the input archive from args[0] and writes the rewritten copy to args[1]; with
        // fewer than two arguments this throws ArrayIndexOutOfBoundsException before any file is
        // written.
        p.transform2(Set.of(new FileMapping(new File(args[0]), new File(args[1]))), true, false);
    }
}
