#!/bin/bash
# Installs what the build needs: Debian's aapt and framework-res.apk, gcc for the
# native stand-in, and the multidex classes.jar as a plain Maven jar.
set -e
SUDO=; [ "$(id -u)" = 0 ] || SUDO=sudo
$SUDO apt-get update -qq
$SUDO apt-get install -y -qq aapt android-framework-res gcc unzip
if [ ! -f ~/.m2/repository/androidx/multidex/multidex/2.0.1/multidex-2.0.1.jar ]; then
  tmp=$(mktemp -d)
  mvn -q dependency:copy -Dartifact=androidx.multidex:multidex:2.0.1:aar -DoutputDirectory="$tmp"
  unzip -q -o "$tmp/multidex-2.0.1.aar" classes.jar -d "$tmp"
  mvn -q install:install-file -Dfile="$tmp/classes.jar" -DgroupId=androidx.multidex \
    -DartifactId=multidex -Dversion=2.0.1 -Dpackaging=jar
  rm -rf "$tmp"
fi
