#!/usr/bin/env python3
"""Puts the classes of each AAR in target/aars on the class path (target/classes) and writes
the R class each AAR's code reads, from its R.txt: a resource that src/main/res also defines (the
values a library needs at run time, e.g. WorkManager's bools) keeps the app's id, the rest get
unique application ids. Runs after aapt has written the app's R."""
import os, re, sys, zipfile

target = sys.argv[1]
aars = os.path.join(target, "aars")
classes = os.path.join(target, "classes")
gen = os.path.join(target, "generated-sources", "aar-r")
os.makedirs(os.path.join(target, "generated-sources", "r"), exist_ok=True)
app_ids = {}
app_r = os.path.join(target, "generated-sources", "r", "gmin", "app", "reservations", "ts", "free", "R.java")
if os.path.exists(app_r):
    rtype = None
    for line in open(app_r):
        m = re.match(r'\s*public static final class (\w+)', line)
        if m:
            rtype = m.group(1)
        m = re.match(r'\s*public static final int (\w+)=(0x[0-9a-f]+);', line)
        if m and rtype:
            app_ids[(rtype, m.group(1))] = m.group(2)
next_id = 0x7f9f0001
written = set()
for name in sorted(os.listdir(aars)) if os.path.isdir(aars) else []:
    if not name.endswith(".aar"):
        continue
    with zipfile.ZipFile(os.path.join(aars, name)) as aar:
        names = aar.namelist()
        jars = [n for n in names if n == "classes.jar" or (n.startswith("libs/") and n.endswith(".jar"))]
        for j in jars:
            import io
            with zipfile.ZipFile(io.BytesIO(aar.read(j))) as cj:
                for entry in cj.namelist():
                    if entry.endswith(".class") and not entry.startswith("META-INF/"):
                        out = os.path.join(classes, entry)
                        os.makedirs(os.path.dirname(out), exist_ok=True)
                        with open(out, "wb") as f:
                            f.write(cj.read(entry))
        if "R.txt" not in names or "AndroidManifest.xml" not in names:
            continue
        manifest = aar.read("AndroidManifest.xml").decode("utf-8", "replace")
        m = re.search(r'package="([^"]+)"', manifest)
        if not m or m.group(1) in written:
            continue
        package = m.group(1)
        written.add(package)
        types = {}
        for line in aar.read("R.txt").decode().splitlines():
            parts = line.split(" ", 3)
            if len(parts) < 4:
                continue
            kind, rtype, rname, value = parts
            if kind == "int" and (rtype, rname) in app_ids:
                value = app_ids[(rtype, rname)]
            elif kind == "int" and rtype != "styleable":
                value = "0x%08x" % next_id
                next_id += 1
            elif kind == "int[]":
                value = "new int[] " + value
            types.setdefault(rtype, []).append("    public static %s %s = %s;" % (
                "int" if kind == "int" else "int[]", rname, value))
        body = ["package %s;" % package, "", "public final class R {"]
        for rtype, fields in types.items():
            body += ["  public static final class %s {" % rtype] + [f.replace("public static", "public static final") for f in fields] + ["  }"]
        body.append("}")
        out = os.path.join(gen, *package.split("."), "R.java")
        os.makedirs(os.path.dirname(out), exist_ok=True)
        with open(out, "w") as f:
            f.write("\n".join(body) + "\n")
