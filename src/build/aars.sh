#!/usr/bin/env bash
# Run by the build in target/: puts each aar's classes on the class path, makes R for the app and
# for the libraries that read their own resources, and makes the portal stand-in's certificate.
set -e
mkdir -p classes r x; res=(); pkgs=()
for aar in aar/*/*.aar; do
  d=x/$(basename "$aar" .aar); rm -rf "$d"; unzip -qo "$aar" -d "$d"
  [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d classes
  [ -d "$d/res" ] || continue
  # Debian's aapt (framework API 29) knows neither <id name=".."/> nor android:lStar.
  find "$d/res" -name '*.xml' -exec sed -i -E \
    's#<id name=("[^"]*") */>#<item type="id" name=\1/>#g; /android:lStar/d' {} +
  res+=(-S "$d/res"); pkgs+=($(sed -nE 's/.*package="([^"]*)".*/\1/p' "$d/AndroidManifest.xml"))
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -I /usr/share/android-framework-res/framework-res.apk \
  --custom-package com.selredor.partner -J r -F resources.ap_
# The certificate lasts two days; a day-old one is made anew.
[ -n "$(find portal.p12 -mmin -1440 2>/dev/null)" ] || { rm -f portal.p12; keytool -genkeypair \
  -alias portal -keyalg RSA -keysize 2048 -validity 2 -dname CN=app.portal.example \
  -ext SAN=dns:app.portal.example -storetype PKCS12 -keystore portal.p12 -storepass changeit -keypass changeit; }
