#!/usr/bin/env python3
"""The Android part of the Maven build (generate-sources), in place of the Android Gradle plugin.

- unpacks the classes of the AARs that Maven copied into <out>/aar/main (app) and <out>/aar/all
  (app + tests) into <out>/classes and <out>/test-classes;
- writes res/values/public.xml from R.java, so that every id of R.java keeps its value;
- packages src/main/res with the AARs' resources by Debian's aapt into <out>/android/resources.ap_,
  the binary resources Robolectric loads (com/android/tools/test_config.properties in test-classes);
- checks that aapt gave the app's resources R.java's ids, drops aapt's app R and compiles the
  libraries' R classes (same table) into <out>/classes.
Skips all of it when nothing it reads has changed since the last run.
"""
import argparse
import hashlib
import io
import json
import os
import re
import shutil
import subprocess
import sys
import zipfile

APP_PACKAGE = "com.example.vpn.android"
# Library classes left out of the unpacked AARs: stubs/wireguard stands in for the tunnel device.
STOOD_IN = ("com/wireguard/android/backend/GoBackend.class", "com/wireguard/android/backend/GoBackend$")
# android: attributes that Debian's framework-res.apk (API 29) lacks or has fewer flags of (used by the
# AARs and the manifest), with their ids in android-all's android.R$attr; given to aapt as a second,
# tiny framework package.
EXTRA_FRAMEWORK_ATTRS = """
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
  <attr name="dataExtractionRules" format="reference"/>
  <public type="attr" name="dataExtractionRules" id="0x0101063e"/>
  <attr name="localeConfig" format="reference"/>
  <public type="attr" name="localeConfig" id="0x0101065b"/>
  <attr name="foregroundServiceType">
    <flag name="dataSync" value="0x01"/> <flag name="mediaPlayback" value="0x02"/>
    <flag name="phoneCall" value="0x04"/> <flag name="location" value="0x08"/>
    <flag name="connectedDevice" value="0x10"/> <flag name="mediaProjection" value="0x20"/>
    <flag name="camera" value="0x40"/> <flag name="microphone" value="0x80"/>
    <flag name="health" value="0x100"/> <flag name="remoteMessaging" value="0x200"/>
    <flag name="systemExempted" value="0x400"/> <flag name="shortService" value="0x800"/>
    <flag name="specialUse" value="0x40000000"/>
  </attr>
  <public type="attr" name="foregroundServiceType" id="0x01010599"/>
"""


def fail(message):
    print("[android] ERROR: " + message, file=sys.stderr)
    sys.exit(1)


def files_under(root):
    for base, dirs, names in os.walk(root):
        dirs.sort()
        for name in sorted(names):
            yield os.path.join(base, name)


def read_r_java(path):
    """{(type, name): id} from an R.java (int fields only, styleable arrays left out)."""
    ids, kind = {}, None
    text = open(path, encoding="utf-8").read()
    for m in re.finditer(r"\bclass\s+(\w+)\s*\{|\bint\s+(\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+)\s*;", text):
        if m.group(1):
            kind = m.group(1)
        elif kind:
            ids[(kind, m.group(2))] = int(m.group(3), 0)
    return ids


def res_name(kind, field):
    # R.java's field names have '_' where a style's name has '.'
    return field.replace("_", ".") if kind == "style" else field


def defined_resources(res_dir):
    """(type, name) of what src/main/res defines (default configuration or any other)."""
    have = set()
    if not os.path.isdir(res_dir):
        return have
    for folder in os.listdir(res_dir):
        kind = folder.split("-")[0]
        path = os.path.join(res_dir, folder)
        if kind == "values":
            for f in files_under(path):
                if f.endswith(".xml"):
                    text = open(f, encoding="utf-8").read()
                    for tag, name in re.findall(r"<(string|plurals|style)\b[^>]*?\bname=\"([^\"]+)\"", text):
                        have.add((tag, name))
        else:
            for f in os.listdir(path):
                have.add((kind, f.split(".")[0]))
    return have


def merge_entry(dest_root, name, data, owner, origin):
    """Writes one jar entry below dest_root; reports clashes, merges service files."""
    if name.endswith("/") or name.upper() in ("META-INF/MANIFEST.MF",) or name.endswith("module-info.class") \
            or re.match(r"META-INF/[^/]+\.(SF|RSA|DSA|EC)$", name, re.I):
        return
    path = os.path.join(dest_root, name)
    if name in owner and owner[name] != origin:
        old = open(path, "rb").read()
        if old == data:
            return
        if name.startswith("META-INF/services/"):
            lines = old.decode().splitlines() + [l for l in data.decode().splitlines() if l not in old.decode().splitlines()]
            data = ("\n".join(lines) + "\n").encode()
        elif name.endswith(".kotlin_module"):
            path = os.path.join(dest_root, "META-INF", origin + "-" + os.path.basename(name))
        else:
            print("[android] warning: %s in both %s and %s; the second is kept" % (name, owner[name], origin))
    owner[name] = origin
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as out:
        out.write(data)


def unpack_aar(aar, classes_dir, res_root, owner):
    """Classes (classes.jar, libs/*.jar) into classes_dir; res and manifest into res_root/<aar>.
    Returns (package, res dir or None)."""
    name = os.path.basename(aar)[:-4]
    with zipfile.ZipFile(aar) as z:
        for entry in z.namelist():
            if entry == "classes.jar" or (entry.startswith("libs/") and entry.endswith(".jar")):
                with zipfile.ZipFile(io.BytesIO(z.read(entry))) as jar:
                    for item in jar.infolist():
                        if not item.filename.startswith(STOOD_IN):
                            merge_entry(classes_dir, item.filename, jar.read(item), owner, name)
        manifest = z.read("AndroidManifest.xml").decode("utf-8")
        package = re.search(r"package=\"([^\"]+)\"", manifest).group(1)
        res_entries = [e for e in z.namelist() if e.startswith("res/") and not e.endswith("/")]
        if not res_entries or res_root is None:
            return package, None
        res_dir = os.path.join(res_root, name, "res")
        shutil.rmtree(os.path.join(res_root, name), ignore_errors=True)
        for entry in res_entries:
            path = os.path.join(res_root, name, entry)
            os.makedirs(os.path.dirname(path), exist_ok=True)
            data = z.read(entry)
            if entry.startswith("res/values") and entry.endswith(".xml"):
                # aapt 1 reads <id name=".."/> only in its older spelling
                text = data.decode("utf-8")
                text = re.sub(r"<id\s+name=\"([^\"]+)\"\s*(/>|>\s*</id>)", r'<item type="id" name="\1"/>', text)
                data = text.encode("utf-8")
            with open(path, "wb") as out:
                out.write(data)
        return package, res_dir


def run(cmd, what):
    result = subprocess.run(cmd, stdout=subprocess.PIPE, stderr=subprocess.STDOUT, text=True)
    if result.returncode != 0:
        print(result.stdout, file=sys.stderr)
        fail("%s failed (exit %d): %s" % (what, result.returncode, " ".join(cmd[:3]) + " ..."))
    return result.stdout


def main():
    p = argparse.ArgumentParser()
    p.add_argument("--project", required=True)
    p.add_argument("--out", required=True)
    p.add_argument("--framework", required=True)
    p.add_argument("--javac", default="javac")
    a = p.parse_args()

    project, out = os.path.abspath(a.project), os.path.abspath(a.out)
    res = os.path.join(project, "src/main/res")
    manifest = os.path.join(project, "src/main/AndroidManifest.xml")
    r_java = os.path.join(project, "src/main/java", APP_PACKAGE.replace(".", "/"), "R.java")
    classes, test_classes = os.path.join(out, "classes"), os.path.join(out, "test-classes")
    work = os.path.join(out, "android")
    apk = os.path.join(work, "resources.ap_")
    test_config = os.path.join(test_classes, "com/android/tools/test_config.properties")

    if shutil.which("aapt") is None or not os.path.isfile(a.framework):
        fail("aapt or %s not found: apt-get install -y aapt android-framework-res" % a.framework)
    if not os.path.isfile(manifest):
        fail("missing " + manifest)

    main_aars = sorted(f for f in files_under(os.path.join(out, "aar/main")) if f.endswith(".aar"))
    main_names = {os.path.basename(f) for f in main_aars}
    test_aars = sorted(f for f in files_under(os.path.join(out, "aar/all"))
                       if f.endswith(".aar") and os.path.basename(f) not in main_names)

    # up to date?
    digest = hashlib.sha256(open(__file__, "rb").read())
    inputs = main_aars + test_aars + [manifest, r_java, a.framework] + list(files_under(res))
    for f in inputs:
        st = os.stat(f)
        digest.update(("%s %d %d\n" % (f, st.st_size, st.st_mtime_ns)).encode())
    stamp_file = os.path.join(work, "stamp.json")
    try:
        stamp = json.load(open(stamp_file))
        if stamp["digest"] == digest.hexdigest() and all(os.path.exists(m) for m in stamp["markers"]):
            print("[android] resources and AAR classes up to date")
            return
    except (OSError, ValueError, KeyError):
        pass

    os.makedirs(work, exist_ok=True)
    for d in (classes, test_classes):
        os.makedirs(d, exist_ok=True)

    # 1. AAR classes and resources
    owner = {}
    libraries = []  # (package, res dir)
    for aar in main_aars:
        package, res_dir = unpack_aar(aar, classes, os.path.join(work, "aar"), owner)
        if res_dir:
            libraries.append((package, res_dir))
    # test AARs: classes only (their resources, e.g. androidx.test.core's instrumentation themes, are
    # not used under Robolectric and stay out of the app's table)
    test_owner = {}
    for aar in test_aars:
        unpack_aar(aar, test_classes, None, test_owner)

    # 2. the app's resources, with public.xml pinning R.java's ids
    app_res = os.path.join(work, "res")
    shutil.rmtree(app_res, ignore_errors=True)
    if os.path.isdir(res):
        shutil.copytree(res, app_res)
    r_ids = read_r_java(r_java)
    have = defined_resources(res)
    missing = [(k, n) for (k, n) in sorted(r_ids) if (k, res_name(k, n)) not in have]
    if missing:
        fail("%d resources of R.java are not in src/main/res: %s" % (len(missing), ", ".join(
            "%s/%s" % m for m in missing[:25]) + (" ..." if len(missing) > 25 else "")))
    os.makedirs(os.path.join(app_res, "values"), exist_ok=True)
    with open(os.path.join(app_res, "values", "public.xml"), "w") as f:
        f.write("<resources>\n")
        for (kind, name), value in sorted(r_ids.items(), key=lambda e: e[1]):
            f.write('  <public type="%s" name="%s" id="0x%08x"/>\n' % (kind, res_name(kind, name), value))
        f.write("</resources>\n")

    # 3. the extra framework attributes
    extra = os.path.join(work, "framework-extra")
    shutil.rmtree(extra, ignore_errors=True)
    os.makedirs(os.path.join(extra, "res/values"))
    with open(os.path.join(extra, "AndroidManifest.xml"), "w") as f:
        f.write('<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n')
    with open(os.path.join(extra, "res/values/attrs.xml"), "w") as f:
        f.write("<resources>%s</resources>\n" % EXTRA_FRAMEWORK_ATTRS)
    extra_apk = os.path.join(work, "framework-extra.apk")
    run(["aapt", "package", "-f", "-x", "-M", os.path.join(extra, "AndroidManifest.xml"),
         "-S", os.path.join(extra, "res"), "-F", extra_apk], "aapt (framework extra)")

    # 4. aapt: one resource table for the app and its libraries
    gen = os.path.join(work, "gen")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", manifest, "-I", extra_apk, "-I", a.framework, "-S", app_res]
    for _, res_dir in libraries:
        cmd += ["-S", res_dir]
    packages = sorted({pkg for pkg, _ in libraries if pkg != APP_PACKAGE})
    cmd += ["--extra-packages", ":".join(packages), "-J", gen, "-F", apk + ".tmp"]
    output = run(cmd, "aapt package")
    noise = [l for l in output.splitlines() if l.strip() and "ResourceType" not in l]
    if noise:
        print("\n".join("[aapt] " + l for l in noise[:40]))
    os.replace(apk + ".tmp", apk)

    # 5. aapt's ids for the app's resources must be R.java's
    app_r = os.path.join(gen, APP_PACKAGE.replace(".", "/"), "R.java")
    aapt_ids = read_r_java(app_r)
    wrong = ["%s.%s: R.java 0x%08x, aapt %s" % (k, n, v, hex(aapt_ids[(k, n)]) if (k, n) in aapt_ids else "none")
             for (k, n), v in sorted(r_ids.items()) if aapt_ids.get((k, n)) != v]
    if wrong:
        fail("aapt's ids differ from R.java's:\n  " + "\n  ".join(wrong[:40]))
    os.remove(app_r)

    # 6. the libraries' R classes
    sources = [f for f in files_under(gen) if f.endswith(".java")]
    with open(os.path.join(work, "r-sources.txt"), "w") as f:
        f.write("\n".join(sources) + "\n")
    run([a.javac, "-J-Xmx1g", "-nowarn", "-encoding", "UTF-8", "--release", "17", "-implicit:none",
         "-d", classes, "@" + os.path.join(work, "r-sources.txt")], "javac (library R classes)")

    # 7. where Robolectric finds the binary resources
    os.makedirs(os.path.dirname(test_config), exist_ok=True)
    with open(test_config, "w") as f:
        f.write("android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=%s\n"
                % (apk, manifest, APP_PACKAGE))

    markers = [apk, test_config, os.path.join(classes, packages[0].replace(".", "/"), "R.class")]
    markers += [os.path.join(classes, n) for n in list(owner)[:1]]
    markers += [os.path.join(test_classes, n) for n in list(test_owner)[:1]]
    json.dump({"digest": digest.hexdigest(), "markers": markers}, open(stamp_file, "w"))
    print("[android] %d AARs (%d with resources), %d test AARs; resources.ap_ %d KB; R.java's %d ids match"
          % (len(main_aars), len(libraries), len(test_aars), os.path.getsize(apk) // 1024, len(r_ids)))


if __name__ == "__main__":
    main()
