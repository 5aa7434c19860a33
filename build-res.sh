#!/usr/bin/env bash
# Run by Maven before compiling: unpacks the AARs copied into target/aar, puts their classes in
# target/classes, makes R for the app and each library with Debian's aapt, and packs the resource
# apk (target/app.ap_) that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/target"
packages=com.dalderen.magnifier
res=()
for aar in aar/*/*.aar; do
    dir=${aar%/*}
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d classes
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    if [ -d "$dir/res" ]; then
        # aapt1 wants <item type="id"> where newer libraries write <id>.
        find "$dir/res" -path '*values*' -name '*.xml' \
            -exec sed -i 's/<id name=/<item type="id" name=/g; s/<\/id>/<\/item>/g' {} +
        res+=(-S "$dir/res")
    fi
done
mkdir -p gen
aapt package -f -m --auto-add-overlay --extra-packages "$packages" -M ../src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res "${res[@]}" -J gen -F app.ap_
javac -nowarn -d classes $(find gen -name R.java)
