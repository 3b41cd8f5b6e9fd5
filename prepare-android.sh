#!/usr/bin/env bash
# Run by Maven in generate-sources: fetches the AAR/jar closure in android-deps.lock, unpacks it onto the
# class paths, and has Debian's aapt make R and the resources APK that Robolectric reads.
set -euo pipefail
target=$1 offline=${2#offline=} repo=$3
root=$(cd "$(dirname "$0")" && pwd)
[ -f "$target/resources.ap_" ] && exit 0
mkdir -p "$target"/{gen,aar,lstar/res/values,classes,test-classes/com/android/tools}

{
  echo '<project><modelVersion>4.0.0</modelVersion><groupId>local</groupId><artifactId>deps</artifactId><version>1</version><dependencies>'
  while IFS=: read -r group artifact version type scope; do
    [ "$type" = test ] && { type=; scope=test; }
    echo "<dependency><groupId>$group</groupId><artifactId>$artifact</artifactId><version>$version</version>" \
      "<type>${type:-jar}</type><scope>${scope:-compile}</scope>" \
      "<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
  done < "$root/android-deps.lock"
  echo '</dependencies></project>'
} > "$target/deps-pom.xml"
mvn -B -q $([ "$offline" = true ] && echo -o) -Dmaven.repo.local="$repo" -f "$target/deps-pom.xml" \
  org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies -DoutputDirectory="$target/deps" \
  -Dmdep.prependGroupId=true -Dmdep.useSubDirectoryPerScope=true

resources=() packages=()
for scope in compile test; do
  out=$target/classes
  [ $scope = compile ] || out=$target/test-classes
  for file in "$target/deps/$scope"/*; do
    name=$(basename "${file%.*}")
    jars=("$file")
    if [[ $file == *.aar ]]; then
      unzip -qo "$file" -d "$target/aar/$name"
      jars=("$target/aar/$name"/classes.jar "$target/aar/$name"/libs/*.jar)
      if [ -d "$target/aar/$name/res" ]; then
        find "$target/aar/$name/res" -name '*.xml' -path '*values*' \
          -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item name="\1" type="id"/>#g' {} +
        resources+=(-S "$target/aar/$name/res")
      fi
      [ -f "$target/aar/$name/R.txt" ] &&
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$target/aar/$name/AndroidManifest.xml" | head -1)")
    fi
    for jar in "${jars[@]}"; do
      [ -f "$jar" ] || continue
      unzip -qo "$jar" -d "$out" -x module-info.class 'META-INF/versions/*' 'META-INF/*.kotlin_module' 2>&1 | grep -v caution || true
      for module in $(unzip -Z1 "$jar" 'META-INF/*.kotlin_module' 2>/dev/null); do
        unzip -p "$jar" "$module" > "$out/META-INF/$name-$(basename "$jar" .jar)-${module#META-INF/}"
      done
    done
  done
done

# androidx.core names android:lStar (API 31), which Debian's framework-res (API 29) lacks.
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$target/lstar/AndroidManifest.xml"
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' \
  > "$target/lstar/res/values/public.xml"
aapt package -f -x -M "$target/lstar/AndroidManifest.xml" -S "$target/lstar/res" -F "$target/lstar.apk"

aapt package -f -m --auto-add-overlay --no-version-vectors -M "$root/src/main/AndroidManifest.xml" \
  -S "$root/src/main/res" "${resources[@]}" -I /usr/share/android-framework-res/framework-res.apk -I "$target/lstar.apk" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$target/gen" -F "$target/resources.ap_.tmp"
javac -nowarn -d "$target/classes" $(find "$target/gen" -name R.java)
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.valdemex.app
PROPERTIES
mv "$target/resources.ap_.tmp" "$target/resources.ap_"
