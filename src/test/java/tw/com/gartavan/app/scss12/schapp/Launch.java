package tw.com.gartavan.app.scss12.schapp;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start (not a test: surefire's patterns skip it). Runs the program from its launcher against the
 * school server stand-in and prints each screen:
 *   mvn test -Dtest=Launch [-Dlaunch.steps=steps.txt] [-Dlaunch.activity=<launcher class>]
 * A steps file has one step a line: tap <id>, type <id> <text>, row <text>, back, wait <ms>,
 * form <name>=<value> ... (the browser's part: posts the form of the page in the screen's WebView).
 */
@RunWith(Launch.Runner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class Launch {
    /** Native graphics (real pixels) where Robolectric ships them for this machine: x86 only. */
    public static class Runner extends RobolectricTestRunner {
        static {
            String arch = System.getProperty("os.arch");
            if (arch.equals("amd64") || arch.equals("x86_64")) System.setProperty("robolectric.graphicsMode", "NATIVE");
        }

        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }
    }

    @Test
    public void run() throws Exception {
        AppDriver.server();
        List<String> steps = new ArrayList<>();
        String file = System.getProperty("launch.steps");
        if (file != null && !file.isEmpty()) steps = Files.readAllLines(Paths.get(file));
        AppDriver app = new AppDriver();
        app.onScreenOpened = a -> System.out.println("   opened " + a.describe());
        app.launch();
        show(app, 0, "start");
        int n = 0;
        for (String line : steps) {
            String step = line.trim();
            if (step.isEmpty() || step.startsWith("#")) continue;
            String[] w = step.split("\\s+", 3);
            switch (w[0]) {
                case "tap": app.tap(w[1]); break;
                case "type": app.type(w[1], w.length > 2 ? w[2] : ""); break;
                case "row": app.row(step.substring(4).trim()); break;
                case "back": app.back(); break;
                case "form": {
                    java.util.Map<String, String> fields = new java.util.LinkedHashMap<>();
                    for (String kv : step.substring(4).trim().split("\\s+")) {
                        int eq = kv.indexOf('=');
                        fields.put(kv.substring(0, eq), kv.substring(eq + 1));
                    }
                    app.webForm(fields);
                    break;
                }
                case "wait": app.waitMillis(Long.parseLong(w[1])); break;
                default: throw new IllegalArgumentException("unknown step: " + step);
            }
            show(app, ++n, step);
        }
    }

    private static void show(AppDriver app, int n, String step) {
        Path png = Paths.get("target/launch/step" + n + ".png");
        boolean drawn = "NATIVE".equals(System.getProperty("robolectric.graphicsMode")) && app.screenshot(png);
        System.out.println("== " + step + " -> " + app.describe());
        System.out.println("   " + (drawn ? "screen: " + png : "screen: no PNG (this machine has no native graphics)"));
    }
}
