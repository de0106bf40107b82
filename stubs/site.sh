#!/usr/bin/env bash
# Stand-in for the RSCRevived website and its downloads, which can't be had here: prepares and serves
# the site from this folder's real files, over HTTPS on 127.0.0.1 (StubWebsite.java).
#   stubs/site.sh publish [VERSION]  build the stand-in client (client/) as VERSION (default 1) and write the site
#   stubs/site.sh serve              publish version 1 unless a version is published on this port, then serve
# STUB_SITE_DIR (default target/stub-site) is the site's folder, STUB_SITE_PORT (default 8443) its port.
# The launcher reaches it through the java options written to $STUB_SITE_DIR/launcher.args:
#   java @target/stub-site/launcher.args -jar target/rscrevived-launcher.jar
set -euo pipefail
stubs=$(cd "$(dirname "$0")" && pwd)
dir=${STUB_SITE_DIR:-$stubs/../target/stub-site}
mkdir -p "$dir" && dir=$(cd "$dir" && pwd)
port=${STUB_SITE_PORT:-8443}
site="https://classic-game.example:$port"
www="$dir/www"
newest="$www/downloads/RSCRevived/Newest"

publish() {
   local version=${1:-1} build="$dir/build"
   mkdir -p "$newest/cache" "$www/updates"
   # A self-signed certificate for the site's names; the launcher's JVM trusts it and maps the names here.
   [ -f "$dir/site.p12" ] || keytool -genkeypair -alias site -keyalg RSA -keysize 2048 -validity 3650 \
      -dname CN=classic-game.example -ext SAN=dns:classic-game.example,dns:www.classic-game.example \
      -storetype PKCS12 -keystore "$dir/site.p12" -storepass changeit -keypass changeit 2>/dev/null
   echo "127.0.0.1 classic-game.example www.classic-game.example" > "$dir/hosts"
   {
      echo "\"-Djavax.net.ssl.trustStore=$dir/site.p12\""
      echo "-Djavax.net.ssl.trustStorePassword=changeit"
      echo "\"-Djdk.net.hosts.file=$dir/hosts\""
      echo "-Drscrevived.desktopManifest=$site/downloads/RSCRevived/Newest/desktop.json"
      echo "-Drscrevived.pastDesktopManifest=$site/downloads/RSCRevived/Past/desktop.json"
      echo "-Drscrevived.legacyDesktopManifest=$site/updates/desktop.json"
      echo "-Drscrevived.launcherContent=$site/updates/launcher_content.json"
      echo "-Drscrevived.cacheBaseUrl=$site/downloads/RSCRevived/Newest/cache/"
      echo "-Drscrevived.pastCacheBaseUrl=$site/downloads/RSCRevived/Past/cache/"
      echo "-Drscrevived.legacyCacheBaseUrl=$site/downloads/rscrevived_cache_43594/"
   } > "$dir/launcher.args"
   # The stand-in client jar, holding the game data too (Cache/...), as the launcher's fallback reads it.
   rm -rf "$build" && mkdir -p "$build/classes"
   javac --release 8 -d "$build/classes" "$stubs/client/PlayRSCRevived.java"
   cp -r "$stubs/cache" "$build/classes/Cache"
   printf 'Main-Class: PlayRSCRevived\nImplementation-Version: %s\n' "$version" > "$build/manifest.txt"
   jar cfm "$build/PlayRSCRevived.jar" "$build/manifest.txt" -C "$build/classes" .
   mv "$build/PlayRSCRevived.jar" "$www/downloads/PlayRSCRevived.jar"
   # The website's game data and its MD5.SUM.
   cp -r "$stubs/cache/." "$newest/cache/"
   (cd "$newest/cache" && find . -type f ! -name MD5.SUM | sed 's|^\./||' | sort | xargs md5sum > MD5.SUM)
   cp "$stubs/launcher_content.json" "$www/updates/launcher_content.json"
   local jar="$www/downloads/PlayRSCRevived.jar"
   printf '{\n  "versionCode": %s,\n  "downloadUrl": "%s",\n  "sha256": "%s",\n  "fileSize": %s\n}\n' \
      "$version" "$site/downloads/PlayRSCRevived.jar" "$(sha256sum "$jar" | cut -d' ' -f1)" "$(stat -c %s "$jar")" \
      > "$newest/desktop.json"
   echo "Published stand-in client version $version in $www"
}

case "${1:-}" in
   publish) publish "${2:-1}" ;;
   serve)
      grep -qs ":$port/" "$newest/desktop.json" || publish 1
      exec java "$stubs/StubWebsite.java" "$www" "$port" "$dir/site.p12" changeit ;;
   *) sed -n '2,9p' "$0" >&2; exit 2 ;;
esac
