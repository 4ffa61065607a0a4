#!/usr/bin/env bash
# android-res.sh: the only non-Maven build step (stands in for AGP's resource and data-binding tasks).
# exec-maven-plugin runs it in generate-sources, after maven-dependency-plugin has written
# target/aars.txt (every resolved AAR, transitive ones included, in Maven's dependency order).
#   $1 project basedir
#   $2 JDK home (javac, java)
#   $3 classpath of androidx.databinding:databinding-compiler-common (exec's <classpath/>)
# It:
#  1. unpacks every AAR into target/aar/; classes.jar (+ libs/*.jar) go into target/classes, so kotlinc,
#     kapt, javac and surefire all see them (Maven never puts .aar files on a classpath);
#  2. runs the data-binding layout step (what AGP does before aapt): strips <layout>/<data>/@{} from
#     src/main/res into target/databinding/res, writes layout-info XML and the binding base classes
#     (target/databinding/base-classes); kapt's data-binding processor does the rest;
#  3. runs Debian's aapt once over the app res + all AAR res (app first = highest priority), writing
#     R.java for the app package and for every library package that has resources, and the binary
#     resource apk target/resources.ap_;
#  4. compiles the R classes into target/classes;
#  5. writes target/test-classes/com/android/tools/test_config.properties for Robolectric.
set -euo pipefail
BASEDIR=${1:?basedir}; JDK=${2:?jdk home}; DB_CP=${3:?databinding-compiler-common classpath}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
cd "$BASEDIR"
T=target; X=$T/aar; DB=$T/databinding; GEN=$T/generated-sources/r
rm -rf "$X" "$DB" "$GEN"
mkdir -p "$X" "$GEN" "$DB/deps" "$DB/dep-class-log" "$T/classes" "$T/test-classes/com/android/tools"
command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES missing: apt-get install android-framework-res" >&2; exit 1; }
pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -n1)

# 1. AARs
lib_res=(); lib_pkgs=()
IFS=: read -r -a aars < "$T/aars.txt" || true
for aar in "${aars[@]}"; do
  [ -n "$aar" ] || continue
  d="$X/$(basename "$aar" .aar)"; mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -d "$T/classes"
  done
  # data-binding metadata of libraries (setter stores, BR ids, binding class logs)
  [ -d "$d/data-binding" ] && cp "$d"/data-binding/* "$DB/deps/"
  [ -d "$d/data-binding-base-class-log" ] && cp "$d"/data-binding-base-class-log/* "$DB/dep-class-log/"
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt2-only syntax -> aapt1: <id name=".."/> and format= on android: attrs in styleables
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' {} +
    # aapt1 needs @+id for forward references inside a layout
    find "$d/res" -name '*.xml' -not -path '*/values*' -exec sed -i 's#="@id/#="@+id/#g' {} +
    lib_res+=(-S "$d/res")
    lib_pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)")
  fi
done

# 2. data binding layout processing (androidx.databinding:databinding-compiler-common API, as AGP calls it)
cat > "$DB/DbLayouts.java" <<'JAVA'
import android.databinding.tool.BaseDataBinder;
import android.databinding.tool.LayoutXmlProcessor;
import android.databinding.tool.store.LayoutInfoInput;
import android.databinding.tool.writer.JavaFileWriter;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

public class DbLayouts {
    public static void main(String[] a) throws Exception {
        String pkg = a[0];
        File res = new File(a[1]).getAbsoluteFile(), out = new File(a[2]).getAbsoluteFile();
        File info = new File(out, "layout-info"), gen = new File(out, "base-classes"), log = new File(out, "class-log");
        JavaFileWriter writer = new JavaFileWriter() {
            public void writeToFile(String cls, String src) { writeToFile(new File(gen, cls.replace('.', '/') + ".java"), src); }
            public void deleteFile(String cls) { new File(gen, cls.replace('.', '/') + ".java").delete(); }
        };
        LayoutXmlProcessor p = new LayoutXmlProcessor(pkg, writer, f -> f, true /* androidx */);
        p.processResources(new LayoutXmlProcessor.ResourceInput(false, res, new File(out, "res")), false, true);
        p.writeLayoutInfoFiles(info);
        List<File> infos;
        try (var s = Files.walk(info.toPath())) { infos = s.filter(Files::isRegularFile).map(x -> x.toFile()).collect(Collectors.toList()); }
        new BaseDataBinder(new LayoutInfoInput(new LayoutInfoInput.Args(infos, List.of(), info,
                List.of(new File(out, "dep-class-log")), log, log, pkg, false, new File(out, "v1"),
                true /* androidx */, false /* viewBinding */, true /* dataBinding */)), (x, y) -> pkg).generateAll(writer);
        System.out.println("data binding: " + infos.size() + " binding layouts");
    }
}
JAVA
mkdir -p "$DB/layout-info" "$DB/base-classes" "$DB/class-log"
"$JDK/bin/java" -cp "$DB_CP" "$DB/DbLayouts.java" "$pkg" src/main/res "$DB"

# aapt1 needs @+id for forward references inside a layout (aapt2 does not)
find "$DB/res" -name '*.xml' -not -path '*/values*' -exec sed -i 's#="@id/#="@+id/#g' {} +

# 3. aapt: R.java for app + library packages, resources.ap_
extra=$(printf '%s\n' "${lib_pkgs[@]}" | sort -u | paste -sd: -)
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S "$DB/res" "${lib_res[@]}" "${assets[@]}" \
  -I "$FRAMEWORK_RES" -J "$GEN" --extra-packages "$extra" -F "$T/resources.ap_"

# 4. R classes, and BuildConfig from the manifest (as AGP writes it)
ver=$(sed -n 's/.*android:versionName="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -n1)
code=$(sed -n 's/.*android:versionCode="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -n1)
cat > "$GEN/${pkg//.//}/BuildConfig.java" <<JAVA
package $pkg;

public final class BuildConfig {
    public static final String APPLICATION_ID = "$pkg";
    public static final int VERSION_CODE = $code;
    public static final String VERSION_NAME = "$ver";
}
JAVA
"$JDK/bin/javac" -nowarn -encoding UTF-8 -d "$T/classes" $(find "$GEN" -name R.java) "$GEN/${pkg//.//}/BuildConfig.java"

# 5. Robolectric build-system config (read by Robolectric 4.18.1's DefaultManifestFactory)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=$pkg
PROPS
echo "android-res: ${#aars[@]} AARs, R for $pkg + ${#lib_pkgs[@]} library packages"
