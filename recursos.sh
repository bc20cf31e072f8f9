#!/bin/bash
# Desempacota os AARs, compila os recursos com aapt2 e gera target/app.apk e as classes R.
set -e
cap=$1
t=target
mkdir -p $t/classes $t/generated-sources/r $t/flat
libs=()
for aar in $t/aar/*.aar; do
    d=${aar%.aar}
    unzip -qo $aar -d $d
    [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $t/classes
    if [ -d $d/res ]; then
        aapt2 compile --dir $d/res -o $t/flat/$(basename $d).zip
        libs+=($t/flat/$(basename $d).zip)
    fi
done
aapt2 compile --dir $cap/res -o $t/flat/capacitor.zip
aapt2 compile --dir src/main/res -o $t/flat/app.zip
aapt2 link -o $t/app.apk -I /usr/share/android-framework-res/framework-res.apk \
    --manifest src/main/AndroidManifest.xml -A src/main/assets -A $cap/assets \
    --auto-add-overlay --stable-ids src/main/ids.txt "${libs[@]}" $t/flat/capacitor.zip -R $t/flat/app.zip \
    --java $t/generated-sources/r --custom-package com.getcapacitor.android \
    --extra-packages androidx.appcompat:androidx.appcompat.resources:androidx.coordinatorlayout:androidx.core:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate
