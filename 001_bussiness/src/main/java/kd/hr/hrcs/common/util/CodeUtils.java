/*
 * Compiles method source given at run time and returns one of its methods. getMethod wraps the
 * text in a new class Func<n> that extends the base, compile runs the JDK compiler in memory with
 * a class path from classPath, BytesClassLoader defines the bytes under the base's loader, and the
 * first public method in text order is returned. Each call compiles and loads a new class in its
 * own loader. A missing compiler, a compile error or no public method ends in KDBizException.
 */
package kd.hr.hrcs.common.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.FileObject;
import javax.tools.ForwardingJavaFileManager;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileManager;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 在线编译函数：把函数体（一个或几个 Java 方法）放进继承指定基类的类中，用 JDK 自带的编译器在内存中编译、加载，
 * 返回函数体中第一个公有方法。
 */
public class CodeUtils {

    private static final String PACKAGE = "kd.hr.hrcs.common.util.func";

    /**
     * Shared across threads; each call takes the next value, so no two generated classes share a
     * name.
     */
    private static final AtomicLong SEQ = new AtomicLong();

    private CodeUtils() {
    }

    /**
     * @param base 函数类的基类
     * @param funcExp 函数体，如 "public BigDecimal add(BigDecimal a, BigDecimal b) { return a.add(b); }"
     * @param importPackages 导入的类或包（"java.util.*"）
     */
    public static Method getMethod(Class<?> base, String funcExp, Set<String> importPackages) {
        String className = "Func" + SEQ.incrementAndGet();
        StringBuilder source = new StringBuilder("package ").append(PACKAGE).append(";\n");
        if (importPackages != null) {
            for (String imp : importPackages) {
                // Accepts entries with or without "import" and ";": " import java.util.*; "
                // becomes java.util.*, and blank entries are skipped.
                String name = imp.trim().replaceFirst("^import\\s+", "").replaceAll(";\\s*$", "");
                if (!name.isEmpty()) {
                    source.append("import ").append(name).append(";\n");
                }
            }
        }
        // funcExp becomes the class body verbatim; the base must be visible from the generated
        // package and have a no-arg constructor that the implicit constructor can call.
        source.append("public class ").append(className).append(" extends ").append(base.getCanonicalName())
            .append(" {\n").append(funcExp).append("\n}\n");
        // The map has every class the body produces, keyed by binary name, nested or anonymous
        // ones such as Func1$1 included.
        Map<String, byte[]> classes = compile(PACKAGE + "." + className, source.toString(), base);
        try {
            // With base's loader as parent, the base and the types it reaches resolve there; only
            // names the parent cannot find come from the compiled bytes.
            Class<?> funcClass = new BytesClassLoader(classes, base.getClassLoader()).loadClass(PACKAGE + "." + className);
            List<Method> methods = new ArrayList<>();
            for (Method method : funcClass.getDeclaredMethods()) {
                // Only declared methods count, so inherited ones are excluded; the synthetic check
                // drops compiler-made bridges.
                if (Modifier.isPublic(method.getModifiers()) && !method.isSynthetic()) {
                    methods.add(method);
                }
            }
            if (methods.isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("函数体中没有公有方法。", "CodeUtils_1", "hrmp-hrcs-common"));
            }
            // List.sort is stable. For "public int a(int x){...} public int b(int x){...}", a
            // sorts before b; a name that is not found sorts last via Integer.MAX_VALUE.
            methods.sort(Comparator.comparingInt(m -> position(funcExp, m.getName())));
            return methods.get(0);
        } catch (ClassNotFoundException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    /** Where the method is declared in the function body: "name(" after its return type. */
    private static int position(String funcExp, String name) {
        // The first whitespace-preceded "name(" anywhere counts, even a call written before the
        // declaration; overloads share one position.
        java.util.regex.Matcher matcher = java.util.regex.Pattern.compile("\\s" + name + "\\s*\\(").matcher(funcExp);
        return matcher.find() ? matcher.start() : Integer.MAX_VALUE;
    }

    private static Map<String, byte[]> compile(String className, String source, Class<?> base) {
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        if (compiler == null) {
            throw new KDBizException(ResManager.loadKDString("当前运行环境没有 Java 编译器。", "CodeUtils_2", "hrmp-hrcs-common"));
        }
        DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<>();
        Map<String, byte[]> classes = new HashMap<>();
        StandardJavaFileManager standard = compiler.getStandardFileManager(diagnostics, Locale.ROOT, null);
        // Lookups go to the standard manager; each class file the compiler writes is kept in
        // memory and stored in classes under its binary name when the stream closes.
        JavaFileManager fileManager = new ForwardingJavaFileManager<JavaFileManager>(standard) {
            @Override
            public JavaFileObject getJavaFileForOutput(Location location, String name, JavaFileObject.Kind kind,
                FileObject sibling) {
                return new SimpleJavaFileObject(URI.create("mem:///" + name.replace('.', '/') + kind.extension), kind) {
                    @Override
                    public OutputStream openOutputStream() {
                        return new ByteArrayOutputStream() {
                            @Override
                            public void close() {
                                classes.put(name, toByteArray());
                            }
                        };
                    }
                };
            }
        };
        // The URI ends in the public class's simple name plus .java, which the compiler requires
        // for a public top-level class.
        JavaFileObject file = new SimpleJavaFileObject(
            URI.create("string:///" + className.replace('.', '/') + JavaFileObject.Kind.SOURCE.extension),
            JavaFileObject.Kind.SOURCE) {
            @Override
            public CharSequence getCharContent(boolean ignoreEncodingErrors) {
                return source;
            }
        };
        // -proc:none skips annotation processing and -nowarn drops warnings; the class path lets
        // the source see the base and the imported types.
        List<String> options = List.of("-classpath", classPath(base), "-proc:none", "-nowarn");
        boolean ok;
        try {
            ok = compiler.getTask(null, fileManager, diagnostics, options, null, List.of(file)).call();
        } finally {
            // Runs even if the task throws; the bytes are already in classes, so a close failure
            // is ignored.
            try {
                standard.close();
            } catch (IOException e) {
                // closing the file manager does not affect the compiled classes
            }
        }
        if (!ok) {
            String errors = diagnostics.getDiagnostics().stream().filter(d -> d.getKind() == Diagnostic.Kind.ERROR)
                .map(d -> d.getMessage(Locale.ROOT)).collect(Collectors.joining("; "));
            throw new KDBizException(String.format(Locale.ROOT,
                ResManager.loadKDString("函数编译失败：%s", "CodeUtils_0", "hrmp-hrcs-common"), errors));
        }
        return classes;
    }

    /** The running class path and the places the base class and this class were loaded from. */
    private static String classPath(Class<?> base) {
        // Keeps insertion order and drops duplicates: java.class.path entries first, then the code
        // locations of base and CodeUtils.
        Set<String> paths = new LinkedHashSet<>();
        for (String path : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
            if (!path.isEmpty()) {
                paths.add(path);
            }
        }
        // Classes loaded by a loader other than the system one may not be listed on
        // java.class.path, so their own locations are added.
        for (Class<?> type : new Class<?>[] {base, CodeUtils.class}) {
            try {
                if (type.getProtectionDomain().getCodeSource() != null) {
                    paths.add(new File(type.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath());
                }
            } catch (URISyntaxException | IllegalArgumentException e) {
                // a location that is no file adds nothing
            }
        }
        return String.join(File.pathSeparator, paths);
    }

    /**
     * loadClass asks the parent first and caches what it defines, so findClass runs only for names
     * the parent lacks, once each.
     */
    private static class BytesClassLoader extends ClassLoader {

        private final Map<String, byte[]> classes;

        BytesClassLoader(Map<String, byte[]> classes, ClassLoader parent) {
            super(parent);
            this.classes = classes;
        }

        @Override
        protected Class<?> findClass(String name) throws ClassNotFoundException {
            byte[] bytes = classes.get(name);
            if (bytes == null) {
                throw new ClassNotFoundException(name);
            }
            return defineClass(name, bytes, 0, bytes.length);
        }
    }
}
