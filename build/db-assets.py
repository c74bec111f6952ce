#!/usr/bin/env python3
"""Makes the bundled SQLite databases src/main/assets/initial_airline_data and
initial_airport_data from the bundled data sets airlines.xml and airports.xml beside them.
AirlineDbHelper.copyDatabase and AirportDbHelper.copyDatabase copy these files byte for byte
into the app's database folder, so their tables are the ones the helpers read.
Run it after changing airlines.xml or airports.xml: python3 build/db-assets.py"""
import os
import sqlite3
import xml.etree.ElementTree as ET

ASSETS = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "assets")
LASTCHECK = "2019-03-01 00:00:00"  # Flight.DATECOMPAREFORMAT


def rows(name):
    root = ET.parse(os.path.join(ASSETS, name)).getroot()
    data = [r.get("data").split("|") for r in root]
    return root.get("revision"), [dict(zip(data[0], r)) for r in data[1:]]


def fresh(name):
    path = os.path.join(ASSETS, name)
    if os.path.exists(path):
        os.remove(path)
    db = sqlite3.connect(path)
    db.execute("create table android_metadata (locale text)")
    db.execute("insert into android_metadata values ('en_US')")
    return db


def airlines():
    revision, data = rows("airlines.xml")
    db = fresh("initial_airline_data")
    db.execute("create table control (_id integer primary key autoincrement, lastcheck text not null, "
               "controlversion text not null, airlinedate text not null)")
    db.execute("insert into control (lastcheck, controlversion, airlinedate) values (?, '1.0', ?)",
               (LASTCHECK, revision))
    fields = (" (_id integer primary key autoincrement, code text not null, label text not null collate nocase, "
              "fullname text not null  collate nocase, searchname text not null, random integer, phonefree text, "
              "phoneother text, isregionalonly text, typeaheadHelper text)")
    for table in ("airlines", "backup_airlines"):
        db.execute("create table " + table + fields)
    for a in data:  # as AirlineDbHelper.insertAirlines writes them
        db.execute("insert into airlines (code, label, fullname, searchname, random, phonefree, phoneother, "
                   "isregionalonly, typeaheadHelper) values (?,?,?,?,?,?,?,?,?)",
                   (a["code"], a["label"], "%s (%s)" % (a["label"], a["code"]), "%s - %s" % (a["code"], a["label"]),
                    a["useForRandom"], a["phoneFree"], a["phoneOther"], a["isRegionalOnly"], a["typeaheadHelper"]))
    db.execute("pragma user_version = 2")  # AirlineDbHelper.DATABASE_VERSION
    db.commit()
    db.execute("vacuum")
    db.close()


def airports():
    revision, data = rows("airports.xml")
    db = fresh("initial_airport_data")
    db.execute("create table control (_id integer primary key autoincrement, lastcheck text not null, "
               "controlversion text not null, airportdate text not null)")
    db.execute("insert into control (lastcheck, controlversion, airportdate) values (?, '1.0', ?)",
               (LASTCHECK, revision))
    # AirportDbHelper.DATABASE_AIRPORTS_CREATE
    db.execute("create table airports (_id integer primary key autoincrement, code text not null, city text, "
               "state text, country text, labelbrief text, labelfull text, priority integer, listonlylookup text, "
               "latitude text, longitude text, searchname text not null collate nocase, fids integer default 0, "
               "options integer default 1)")
    for a in data:  # as AirportDbHelper.updateAirports writes them
        where = a["locationState"] or a["locationCountry"]
        db.execute("insert into airports (code, city, state, country, labelbrief, labelfull, priority, listonlylookup, "
                   "latitude, longitude, searchname, fids, options) values (?,?,?,?,?,?,?,?,?,?,?,0,?)",
                   (a["code"], a["locationCity"], a["locationState"], a["locationCountry"], a["labelBrief"],
                    a["labelFull"], int(a["priority"]), a["listOnlyLookup"], a["latitude"], a["longitude"],
                    "%s - %s, %s - %s" % (a["code"], a["locationCity"], where, a["labelBrief"]),
                    0 if a["listOnlyLookup"] == "1" else 1))
    db.execute("pragma user_version = 1")  # AirportDbHelper.DATABASE_VERSION
    db.commit()
    db.execute("vacuum")
    db.close()


airlines()
airports()
