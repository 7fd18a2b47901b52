#!/usr/bin/env python3
"""Puts the Android libraries (AARs) on the class path and links all resources with Debian's aapt.

Run by Maven in generate-sources, from the project's root:
  - unpacks each AAR of target/aars; its classes go to target/classes (test-only AARs to
    target/test-libs), its res/ is fixed up for aapt v1 and linked beside src/main/res;
  - writes target/callalix.ap_ (the resource package Robolectric reads) and the libraries' R
    classes into target/generated-sources/aapt;
  - fails when a resource's id differs from the one src/main/java/com/callalix/app/R.java gives it.
`python3 build/android_resources.py --update-public` rewrites src/main/res/values/public.xml from
R.java for every resource that exists, then links as above.
"""
import os, re, shutil, subprocess, sys, zipfile

ROOT = os.getcwd()
TARGET = os.path.join(ROOT, "target")
AARS = os.path.join(TARGET, "aars")
UNPACKED = os.path.join(TARGET, "aar-unpacked")
CLASSES = os.path.join(TARGET, "classes")
TEST_LIBS = os.path.join(TARGET, "test-libs")
GEN = os.path.join(TARGET, "generated-sources", "aapt")
APK = os.path.join(TARGET, "callalix.ap_")
MANIFEST = os.path.join(ROOT, "src", "main", "AndroidManifest.xml")
RES = os.path.join(ROOT, "src", "main", "res")
ASSETS = os.path.join(ROOT, "src", "main", "assets")
R_JAVA = os.path.join(ROOT, "src", "main", "java", "com", "callalix", "app", "R.java")
PUBLIC = os.path.join(RES, "values", "public.xml")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
TEST_ONLY = ("monitor-",)


def unpack(aar):
    name = os.path.basename(aar)[:-4]
    out = os.path.join(UNPACKED, name)
    with zipfile.ZipFile(aar) as z:
        z.extractall(out)
    dest = TEST_LIBS if name.startswith(TEST_ONLY) else CLASSES
    jars = [os.path.join(out, "classes.jar")]
    libs = os.path.join(out, "libs")
    if os.path.isdir(libs):
        jars += [os.path.join(libs, j) for j in sorted(os.listdir(libs)) if j.endswith(".jar")]
    for jar in jars:
        if os.path.isfile(jar):
            with zipfile.ZipFile(jar) as z:
                z.extractall(dest, [n for n in z.namelist() if not n.startswith("META-INF/")])
    return out


def fix_library_res(res):
    """The three rewrites aapt v1 needs in the libraries' resources (see ANDROID-BUILD.md)."""
    for folder, _, files in os.walk(res):
        for f in files:
            if not f.endswith(".xml"):
                continue
            path = os.path.join(folder, f)
            with open(path, encoding="utf-8") as fh:
                text = fh.read()
            new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
            new = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', new)
            new = re.sub(r'<attr name="(android:[^"]+)" format="[^"]*"', r'<attr name="\1"', new)
            if os.path.basename(folder).startswith("layout"):
                new = new.replace('"@id/', '"@+id/')
            if new != text:
                with open(path, "w", encoding="utf-8") as fh:
                    fh.write(new)


def manifest_package(folder):
    with open(os.path.join(folder, "AndroidManifest.xml"), encoding="utf-8") as fh:
        return re.search(r'package="([^"]+)"', fh.read()).group(1)


def r_values(path):
    """type -> {name: id} from an R.java (ours or aapt's)."""
    values, kind = {}, None
    with open(path, encoding="utf-8") as fh:
        for line in fh:
            m = re.search(r"class (\w+) \{", line)
            if m:
                kind = m.group(1)
            m = re.search(r"static (?:final )?int (\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+);", line)
            if m and kind != "styleable":
                values.setdefault(kind, {})[m.group(1)] = int(m.group(2), 0)
    return values


def aapt(res_dirs, packages):
    if os.path.isdir(GEN):
        shutil.rmtree(GEN)
    os.makedirs(GEN)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", MANIFEST, "-S", RES]
    for res in res_dirs:
        cmd += ["-S", res]
    if os.path.isdir(ASSETS):
        cmd += ["-A", ASSETS]
    cmd += ["-I", FRAMEWORK, "-J", GEN, "--extra-packages", ":".join(packages), "-F", APK]
    if subprocess.run(cmd).returncode != 0:
        sys.exit("aapt failed")
    return os.path.join(GEN, "com", "callalix", "app", "R.java")


def resource_names():
    """R field name -> resource name for the app's styles, whose names may hold dots."""
    names = {}
    for folder, _, files in os.walk(RES):
        for f in files:
            if f.endswith(".xml"):
                with open(os.path.join(folder, f), encoding="utf-8") as fh:
                    for name in re.findall(r'<style\s+name="([^"]+)"', fh.read()):
                        names[name.replace(".", "_")] = name
    return names


def write_public(existing):
    ours = r_values(R_JAVA)
    names = resource_names()
    lines = ['<?xml version="1.0" encoding="utf-8"?>',
             "<!-- Keeps each resource at the id R.java gives it; written by build/android_resources.py -->",
             "<resources>"]
    for kind in sorted(ours):
        for name, value in sorted(ours[kind].items(), key=lambda kv: kv[1]):
            if name in existing.get(kind, {}):
                lines.append(f'    <public type="{kind}" name="{names.get(name, name) if kind == "style" else name}" id="0x{value:08x}"/>')
    lines.append("</resources>")
    with open(PUBLIC, "w", encoding="utf-8") as fh:
        fh.write("\n".join(lines) + "\n")


def main():
    for d in (UNPACKED, TEST_LIBS):
        if os.path.isdir(d):
            shutil.rmtree(d)
    os.makedirs(CLASSES, exist_ok=True)
    os.makedirs(TEST_LIBS, exist_ok=True)
    res_dirs, packages = [], []
    for aar in sorted(os.listdir(AARS)):
        folder = unpack(os.path.join(AARS, aar))
        if aar.startswith(TEST_ONLY):
            continue
        res = os.path.join(folder, "res")
        if os.path.isdir(res) and os.listdir(res):
            fix_library_res(res)
            res_dirs.append(res)
            packages.append(manifest_package(folder))
    if "--update-public" in sys.argv:
        with open(PUBLIC, "w", encoding="utf-8") as fh:
            fh.write('<?xml version="1.0" encoding="utf-8"?>\n<resources/>\n')
        write_public(r_values(aapt(res_dirs, packages)))
    generated = aapt(res_dirs, packages)
    theirs, ours = r_values(generated), r_values(R_JAVA)
    os.remove(generated)
    wrong = [f"R.{kind}.{name}: R.java 0x{value:08x}, linked 0x{theirs[kind][name]:08x}"
             for kind in ours for name, value in ours[kind].items()
             if name in theirs.get(kind, {}) and theirs[kind][name] != value]
    if wrong:
        sys.exit("Resource ids differ from R.java (add their public.xml lines: "
                 "python3 build/android_resources.py --update-public):\n  " + "\n  ".join(wrong))


if __name__ == "__main__":
    main()
